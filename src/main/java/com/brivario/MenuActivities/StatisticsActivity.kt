/*
 * Pages rows from Application.payment.statistics into a RecyclerView, requesting one page index
 * per call. onCreate requests page 0, and each "more" click requests the next index. The first
 * successful non-empty response creates the adapter over the shared statData list. Later responses
 * append to that same list and notify the inserted range, so the adapter shows them without being
 * rebuilt. The index is raised when a request is sent, not when it succeeds, so a failed page is
 * not asked for again.
 */
package com.brivario.MenuActivities

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.brivario.Adapters.StatisticsAdapter
import com.brivario.Application
import com.brivario.BaseActivity
import com.brivario.Components.Viewer
import com.brivario.R
import com.brivario.UserInfo

class StatisticsActivity : BaseActivity() {
    private var statData    : ArrayList<UserInfo>? = null
    // Next page to request
    private var index       : Int = 0

    private var statContent : RecyclerView? = null
    private var progress    : ViewGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)

        statContent = findViewById(R.id.activity_statistics_content)
        statContent!!.layoutManager = LinearLayoutManager(this)

        progress = findViewById(R.id.progress_bar)

        statData = ArrayList()

        progress!!.visibility = View.VISIBLE

        getStat(index)
        // The call received 0 by value, so the next "more" click asks for page 1.
        index++

        findViewById<View>(R.id.activity_statistics_more).setOnClickListener {
            updateStat(index)
            index++
        }

        findViewById<View>(R.id.activity_statistics_back).setOnClickListener { finish() }
    }

    private fun getStat(index: Int) {
        Application.payment.statistics(index) {
            success, stat, _ ->
            if(success && stat != null && !stat.isEmpty()) {
                progress!!.visibility = View.GONE
                statData!!.addAll(stat)
                // The adapter holds statData itself, which lets updateStat append to the list and
                // only notify. Tapping a row passes that row to Viewer.initUserInfoDialog.
                statContent!!.adapter = StatisticsAdapter(statData) {
                    Viewer.initUserInfoDialog(this, it)
                }
            } else {
                findViewById<View>(R.id.activity_statistics_more).visibility = View.GONE
                findViewById<View>(R.id.activity_statistics_empty).visibility = View.VISIBLE
                progress!!.visibility = View.GONE
            }
        }
    }

    private fun updateStat(index: Int) {
        Application.payment.statistics(index) {
            success, stat, _ ->
            if(success && stat != null) {
                if(!stat.isEmpty()) {
                    statData!!.addAll(stat)
                    // The safe call skips the notify when no adapter has been set yet.
                    statContent!!.adapter?.notifyItemRangeInserted(statData!!.size - stat.size, stat.size)
                    // With 10 rows plus 10 new ones, this scrolls to 20 - 10 = 10, the first new one.
                    statContent!!.scrollToPosition(statData!!.size - stat.size)
                }
            }
        }
    }

    /**
     * The home button goes back, and the result from super is still returned.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item!!.itemId) {
            android.R.id.home -> onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }
}
