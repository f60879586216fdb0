/*
 * Shows a list of orders in a RecyclerView, one row per order with its id, payment date, sum, a
 * pay button and a remove button. The adapter hands the shared orderList and both callbacks to
 * each row's bind. Inside bind, the order's flag decides what the pay button does. The remove
 * button reports the row index and order id through removeCallback. notifyRemove then drops that
 * entry from the list and refreshes the view.
 */
package com.brivario.Adapters

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.brivario.Order
import com.brivario.R
import com.brivario.Utils.toast

class OrderAdapter(val orderList: ArrayList<Order>?, val callbackPay: () -> Unit, val removeCallback: (Int, String) -> Unit) : RecyclerView.Adapter<OrderAdapter.ItemViewHolder>() {

    /**
     * Removes the entry from the backing list first, so the removal notifications below match the
     * new list size.
     */
    fun notifyRemove(position: Int) {
        orderList?.removeAt(position)
        notifyItemRemoved(position)
        // Rows after the removed one move down one index, so rebinding from position onward renews
        // the positions their click listeners captured; removing index 1 of 4 leaves size 3 and
        // rebinds from index 1.
        notifyItemRangeChanged(position, orderList!!.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ItemViewHolder =
            ItemViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_order, parent, false))

    override fun onBindViewHolder(holder: ItemViewHolder?, position: Int) {
        holder?.bind(position, orderList, callbackPay, removeCallback)
    }

    override fun getItemCount(): Int {
        // The !! throws a NullPointerException when orderList is null.
        return orderList!!.size
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val id: TextView = itemView.findViewById(R.id.item_order_id)
        private val date: TextView = itemView.findViewById(R.id.item_order_date)
        private val summ: TextView = itemView.findViewById(R.id.item_order_summ)
        private val btnPay: ViewGroup = itemView.findViewById(R.id.item_order_pay)
        private val btnPayText: TextView = itemView.findViewById(R.id.item_order_button_text)
        private val btnRemove: ViewGroup = itemView.findViewById(R.id.item_order_remove)

        fun bind(position: Int, orderList: ArrayList<Order>?, callbackPay: () -> Unit, removeCallback: (Int, String) -> Unit) {
            id.text = orderList!![position].order
            date.text = "Дата оплаты заказа: ${orderList[position].date} в 00:00 GMT+0"
            summ.text = "Сумма: ${orderList[position].summ}$"
            // When flag is 0, the button text is red and a tap only shows a toast with the due
            // date. Any other flag makes the text green, and a tap calls callbackPay with no
            // arguments.
            if(orderList[position].flag == 0) {
                btnPay.setOnClickListener {
                    toast(itemView.context, "Время оплаты заказа ещё не подошло, оплата данного заказа станет доступна ${orderList[position].date} в 00:00 GMT+0")
                }
                btnPayText.setTextColor(ContextCompat.getColor(itemView.context, R.color.color_global_red))
            }
            else {
                btnPay.setOnClickListener { callbackPay() }
                btnPayText.setTextColor(ContextCompat.getColor(itemView.context, R.color.color_global_green))
            }
            // position is the one captured when the row was bound, and the order id is read when
            // the button is tapped.
            btnRemove.setOnClickListener { removeCallback(position, orderList[position].order) }
        }
    }
}
