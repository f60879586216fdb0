/*
 * Fills item_history_operation rows for a list of MySale entries. Each row shows the entry's
 * vaucher text as the info line, its date, and its batch code after a fixed label. The adapter
 * owns the list and passes it to each holder's bind along with the position.
 */
package com.brivario.Adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivario.MySale
import com.brivario.R

class OperationIncomingAdapter(val operationList: ArrayList<MySale>?) : RecyclerView.Adapter<OperationIncomingAdapter.ItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_history_operation, parent, false)
        return ItemViewHolder(view)    }

    override fun onBindViewHolder(holder: ItemViewHolder?, position: Int) {
        holder?.bind(position,operationList)
    }

    override fun getItemCount(): Int {
        // getItemCount dereferences the list with !!, so a null list throws rather than showing
        // nothing.
        return operationList!!.size
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val info: TextView = itemView.findViewById(R.id.item_history_operation_info)
        private val date: TextView = itemView.findViewById(R.id.item_history_operation_date)
        private val batchCode: TextView = itemView.findViewById(R.id.item_history_batch_code)

        fun bind(position: Int, operationList: ArrayList<MySale>?) {
            info.text = operationList!![position].vaucher
            date.text = operationList[position].date
            // The batch code is put into the string as it is, so a null value shows as the text
            // "null".
            batchCode.text = "Батч-код: ${operationList[position].batchCode}"
        }
    }
}
