/*
 * Loads the order list once, when the screen is created, through Application.payment.getOrderList
 * and shows it in a RecyclerView. If the request fails or returns no orders, an empty-state view
 * is shown instead. OrderAdapter receives two callbacks. One opens ConvertMoneyActivity for a
 * result, forwarding the account extras from this activity's own launching intent. The other asks
 * for confirmation in a dialog, then calls removeOrder, and only on success tells the adapter to
 * drop the row at that position. Both lateinit views are assigned before the request is made.
 */
package com.brivario.MenuActivities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.brivario.Adapters.OrderAdapter
import com.brivario.Application
import com.brivario.MenuActivity
import com.brivario.R

class OrderActivity : AppCompatActivity() {
    /**
     * Reading either lateinit field before its assignment in onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var progress : ViewGroup
    lateinit var content : RecyclerView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)

        progress = findViewById(R.id.progress_bar)
        progress.visibility = View.VISIBLE
        content = findViewById(R.id.activity_order_content)

        // A RecyclerView lays out no rows until it has a layout manager, so one is set before any
        // adapter arrives.
        content.layoutManager = LinearLayoutManager(this)
        findViewById<View>(R.id.activity_order_back).setOnClickListener {
            finish()
        }

        // The spinner is hidden once the list answers; a failure shows the empty-state view.
        Application.payment.getOrderList{res, data, _ ->
            if (res){
                // The adapter is created only for a non-empty list, so it always starts with at
                // least one row.
                if (data != null && data.isNotEmpty()) {
                    progress.visibility = View.GONE
                    content.adapter = OrderAdapter(data,
                        {
                            // String extras that the incoming intent lacks are passed on as null,
                            // and IS_VERIFY falls back to 0. The reply comes back under
                            // MenuActivity.REQUEST_CONVERT_MONEY.
                            startActivityForResult(Intent(this, ConvertMoneyActivity::class.java)
                                .putExtra("UCODE", intent.getStringExtra("UCODE"))
                                .putExtra("UID", intent.getStringExtra("UID"))
                                .putExtra("PMCODE", intent.getStringExtra("PMCODE"))
                                .putExtra("IS_VERIFY", intent.getIntExtra("IS_VERIFY", 0))
                                .putExtra("LOGIN", intent.getStringExtra("LOGIN")), MenuActivity.REQUEST_CONVERT_MONEY)
                        },
                        {position, order ->
                            AlertDialog.Builder(this)
                                .setMessage(getString(R.string.remove_order))
                                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                                    Application.payment.removeOrder(order){success, _ ->
                                        if (success) (content.adapter as OrderAdapter).notifyRemove(position)
                                    }
                                }
                                .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                                .show()
                        })
                } else {
                    // The empty-state view is shown after a successful response with a null or
                    // empty list, and after a failure.
                    findViewById<View>(R.id.activity_order_empty).visibility = View.VISIBLE
                    progress.visibility = View.GONE
                }
            } else {
                // This branch handles a failed request: it shows the same empty-state view as an
                // empty list, and the spinner is hidden.
                findViewById<View>(R.id.activity_order_empty).visibility = View.VISIBLE
                progress.visibility = View.GONE
            }
        }
    }
}
