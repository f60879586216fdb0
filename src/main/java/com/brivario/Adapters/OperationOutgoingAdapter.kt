/*
 * Fills item_history_operation rows for a list of MyShopping purchases. It uses the same layout
 * and view ids as the incoming adapter, but the info line is built from the money amount, payment
 * system, coin count and order id. The adapter keeps the list and hands it to each holder's bind
 * along with the position.
 */
package com.brivario.Adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivario.MyShopping
import com.brivario.R

class OperationOutgoingAdapter(private val operationList: ArrayList<MyShopping>?) : RecyclerView.Adapter<OperationOutgoingAdapter.ItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_history_operation, parent, false)
        return ItemViewHolder(view)    }

    override fun onBindViewHolder(holder: ItemViewHolder?, position: Int) {
        holder?.bind(position,operationList)
    }

    override fun getItemCount(): Int {
        return operationList!!.size
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val info: TextView = itemView.findViewById(R.id.item_history_operation_info)
        private val date: TextView = itemView.findViewById(R.id.item_history_operation_date)
        private val batchCode: TextView = itemView.findViewById(R.id.item_history_batch_code)

        fun bind(position: Int, operationList: ArrayList<MyShopping>?) {
            // paymentSystem 0 shows "ADV" and any other value shows "PM"; for example, numberMoney
            // 10, paymentSystem 0, numberCoin 3 and orderId 42 give three lines reading 10 ADV, 3
            // coins and ID 42.
            info.text = "Сумма: ${operationList!![position].numberMoney} ${if (operationList[position].paymentSystem==0) "ADV" else "PM"}\n" +
                    "Монет: ${operationList[position].numberCoin}\n" +
                    "ID: ${operationList[position].orderId}"
            date.text = operationList[position].date
            batchCode.text = "Батч-код: ${operationList[position].batchCode}"
        }
    }
}
