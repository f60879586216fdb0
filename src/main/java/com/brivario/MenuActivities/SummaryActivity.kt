/*
 * Pages summary rows from Application.payment.getSummaryTable into a RecyclerView, requesting one
 * page index per call. onCreate requests page 0, and each "more" click requests the next index.
 * The first successful non-empty page creates a SummaryAdapter over the shared summaryData list.
 * Later pages append to that list and notify only the inserted range. A failed page is skipped,
 * because the index advances when each request is sent.
 */
package com.brivario.MenuActivities

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.brivario.Adapters.SummaryAdapter
import com.brivario.Application
import com.brivario.BaseActivity
import com.brivario.R
import com.brivario.Summary

class SummaryActivity : BaseActivity() {
    private var summaryData    : ArrayList<Summary>? = null
    // Next page to request
    private var index          : Int = 0

    private var summaryContent : RecyclerView? = null
    private var progress       : ViewGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary)
        // The result is set before anything else, so the caller gets RESULT_OK with the launching
        // intent however this screen is closed.
        setResult(Activity.RESULT_OK, intent)

        summaryContent = findViewById(R.id.activity_summary_content)
        summaryContent!!.layoutManager = LinearLayoutManager(this)

        progress = findViewById(R.id.progress_bar)

        summaryData = ArrayList()

        progress!!.visibility = View.VISIBLE

        getSummary(index)
        // getSummary got 0 by value, so the first "more" click requests page 1.
        index++

        findViewById<View>(R.id.activity_summary_more).setOnClickListener {
            updateSummary(index)
            index++
        }

        findViewById<View>(R.id.activity_summary_back).setOnClickListener { finish() }
    }

    /**
     * An empty or failed first page hides "more". updateSummary then never runs without an
     * adapter.
     */
    private fun getSummary(index: Int) {
        Application.payment.getSummaryTable(index) {
            success, summary, _ ->
            if(success && summary != null && !summary.isEmpty()) {
                progress!!.visibility = View.GONE
                summaryData!!.addAll(summary)
                // The adapter wraps summaryData itself, so rows that updateSummary appends become
                // visible through notifyItemRangeInserted alone.
                summaryContent!!.adapter = SummaryAdapter(summaryData)
            } else {
                findViewById<View>(R.id.activity_summary_more).visibility = View.GONE
                findViewById<View>(R.id.activity_summary_empty).visibility = View.VISIBLE
                progress!!.visibility = View.GONE
            }
        }
    }

    private fun updateSummary(index: Int) {
        Application.payment.getSummaryTable(index) {
            success, summary, _ ->
            if(success && summary != null)
                if(!summary.isEmpty()) {
                    summaryData!!.addAll(summary)
                    summaryContent!!.adapter?.notifyItemRangeInserted(summaryData!!.size - summary.size, summary.size)
                    // With 10 rows plus 10 new ones, this scrolls to 20 - 10 = 10, the first new one.
                    summaryContent!!.scrollToPosition(summaryData!!.size - summary.size)
                }
        }
    }
}
