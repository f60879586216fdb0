/*
 * Shows purchase summaries in a RecyclerView as read-only rows, with no click handling. Each row
 * shows the purchase amount, the date, the amount paid out against the purchase, and the cashback.
 * All values are read from summaryList at the bound position.
 */
package com.brivario.Adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.brivario.R
import com.brivario.Summary

class SummaryAdapter(private val summaryList: ArrayList<Summary>?) : RecyclerView.Adapter<SummaryAdapter.ItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ItemViewHolder =
            ItemViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_summary, parent, false))


    override fun onBindViewHolder(holder: ItemViewHolder?, position: Int) {
        holder?.bind(position, summaryList)
    }

    override fun getItemCount(): Int {
        // The !! throws a NullPointerException when summaryList is null.
        return summaryList!!.size
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val summ: TextView = itemView.findViewById(R.id.item_summary_summ)
        private val date: TextView = itemView.findViewById(R.id.item_summary_date)
        private val returnedSumm: TextView = itemView.findViewById(R.id.item_summary_returned_summ)
        private val cashBack: TextView = itemView.findViewById(R.id.item_summary_cashback)

        fun bind(position: Int, summaryList: ArrayList<Summary>?) {
            // purchase is shown through its toString, with no formatting or currency sign.
            summ.text = summaryList!![position].purchase.toString()
            date.text = summaryList[position].date
            // Shows the paid-out amount over the purchase on a second line, e.g. sale 30 and
            // purchase 100 give "Выплачено:" then "30/100".
            returnedSumm.text = "Выплачено:\n${summaryList[position].sale}/${summaryList[position].purchase}"
            cashBack.text = "Кэшбек:\n${summaryList[position].cashback}"
        }
    }
}
