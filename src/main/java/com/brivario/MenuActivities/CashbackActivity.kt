/*
 * Shows a paged cashback list. onCreate requests page 0 through getCashback, which fills the
 * shared cashbackData list and attaches an adapter over it. Each tap on the more button passes the
 * next index to updateCashback, which appends to that same list and tells the existing adapter
 * which rows were inserted.
 */
package com.brivario.MenuActivities

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.brivario.Adapters.CashbackAdapter
import com.brivario.Application
import com.brivario.BaseActivity
import com.brivario.Cashback
import com.brivario.R

class CashbackActivity : BaseActivity() {
    /**
     * Next page number to request, starting at 0.
     */
    private var index = 0
    private var cashbackContent: RecyclerView? = null
    private var progress: ViewGroup? = null
    private var cashbackData: ArrayList<Cashback>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cashback)

        // Set before any loading, so leaving the screen by any path reports RESULT_OK with the
        // launching intent.
        setResult(Activity.RESULT_OK, intent)

        cashbackContent = findViewById(R.id.activity_cashback_content)
        cashbackContent!!.layoutManager = LinearLayoutManager(this)
        progress = findViewById(R.id.progress_bar)
        cashbackData = ArrayList()

        progress!!.visibility = View.VISIBLE
        getCashback(index)
        // The index is advanced as soon as the request is sent, not when its reply arrives.
        index++

        findViewById<View>(R.id.activity_cashback_more).setOnClickListener {
            updateCashback(index)
            index++
        }

        findViewById<View>(R.id.activity_cashback_back).setOnClickListener { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the adapter recycles every row, which stops the rows' countdowns.
        cashbackContent!!.adapter = null
    }

    private fun getCashback(index: Int) {
        Application.payment.getCashbackList(index
       ) { success: Boolean, cashback: ArrayList<Cashback>?, _: String? ->
            if (!success || cashback == null || cashback.isEmpty()) {
                // A failed or empty first page hides the more button, so updateCashback is then
                // never reached.
                findViewById<View>(R.id.activity_cashback_more).visibility = View.GONE
                findViewById<View>(R.id.activity_cashback_empty).visibility = View.VISIBLE
                progress!!.visibility = View.GONE
                return@getCashbackList
            }
            progress!!.visibility = View.GONE

            cashbackData!!.addAll(cashback)
            // The adapter holds this same list, so later addAll calls in updateCashback show up
            // through it.
            val adapter = CashbackAdapter(cashbackData)
            cashbackContent!!.adapter = adapter
        }

    }

    private fun updateCashback(index: Int) {
        Application.payment.getCashbackList(index
        ) { success: Boolean, cashback: ArrayList<Cashback>?, _: String? ->
            if (!success || cashback == null || cashback.isEmpty()) {
                //Nothing to update
                return@getCashbackList
            }
            cashbackData!!.addAll(cashback)
            // Inserted rows start at the old list size, which is the new size minus the page size.
            cashbackContent!!.adapter?.notifyItemRangeInserted(cashbackData!!.size - cashback.size, cashback.size)
            // With 15 items after a page of 5, this scrolls to position 10, the first new one.
            cashbackContent!!.scrollToPosition(cashbackData!!.size - cashback.size)
        }
    }
}
