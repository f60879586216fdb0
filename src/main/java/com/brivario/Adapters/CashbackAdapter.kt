/*
 * Shows a list of cashback entries, each row giving its amount and a live countdown to a target
 * time held in the entry's date field. The RecyclerView creates one holder per visible row,
 * onBindViewHolder passes it the shared list and position, and each holder runs its own
 * once-a-second Runnable on its Handler. onViewRecycled and rebinding both cancel that Runnable,
 * so each holder has at most one countdown running.
 */
package com.brivario.Adapters

import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.brivario.Cashback
import com.brivario.R

import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

/**
 * The list may be declared nullable, but getItemCount and bind both use !! on it, so it must be
 * non-null by the time the RecyclerView asks for rows.
 */
class CashbackAdapter(private val cashbackList: ArrayList<Cashback>?) :
        RecyclerView.Adapter<CashbackAdapter.ItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_cashback, parent, false)
        return ItemViewHolder(view)
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var time = itemView.findViewById<TextView>(R.id.item_cashback_time)
        private var summ = itemView.findViewById<TextView>(R.id.item_cashback_summ)
        private var secondsTimer: Runnable? = null
        /**
         * Handler() attaches to the looper of the thread that builds the holder, so the
         * countdown's text updates run on that thread.
         */
        private val timeHandler = Handler()

        fun bind(position: Int, cashbackList: ArrayList<Cashback>?) {

            summ.setText("Сумма: " + cashbackList!![position].ccb)

            // A reused holder may still be running the Runnable from its previous row, so that one
            // is cancelled first; otherwise both would keep writing into the same TextView.
            timeHandler.removeCallbacks(secondsTimer)
            secondsTimer = object : Runnable {
                override fun run() {
                    val gmt = TimeZone.getTimeZone("GMT")
                    // The entry's date is compared with the current epoch time in seconds, so
                    // input is the number of seconds left until that time.
                    val input = (cashbackList[position].date) - (Calendar.getInstance(gmt).getTimeInMillis() / 1000)
                    // Example: input 90061 gives 1 day, 3661 seconds left over gives 1 hour, then
                    // 61 seconds gives 1 minute and 1 second.
                    val numberOfDays = input / 86400
                    val numberOfHours = (input % 86400) / 3600
                    val numberOfMinutes = ((input % 86400) % 3600) / 60
                    val numberOfSeconds = ((input % 86400) % 3600) % 60

                    // Once the target has passed, input is zero or negative and the split parts
                    // could be negative, so a fixed all-zero text is shown in their place.
                    if (input > 0) {
                        time.setText("До выставления монет на биржу:" + "\n" + numberOfDays + " дней, " +
                                numberOfHours + " часов, " + numberOfMinutes + " минут, " + numberOfSeconds + " секунд")
                    } else {
                        time.setText("До выставления монет на биржу:" + "\n" + "0 дней, 0 часов, 0 минут, 0 секунд")
                    }
                    // Reposts itself, so the text refreshes every second until the row is rebound
                    // or recycled.
                    timeHandler.postDelayed(secondsTimer, 1000)
                }
            }
            // The first tick runs at once, so the text is set without waiting a second.
            timeHandler.post(secondsTimer)
        }

        fun stopTimer() = timeHandler.removeCallbacks(secondsTimer)
    }

    // A recycled row's countdown stops here; binding it again starts a new one.
    override fun onViewRecycled(holder: ItemViewHolder?) {
        holder?.stopTimer()
    }

    override fun onBindViewHolder(holder: ItemViewHolder?, position: Int) {
        holder?.bind(position, cashbackList)
    }

    override fun getItemCount() = cashbackList!!.size
}
