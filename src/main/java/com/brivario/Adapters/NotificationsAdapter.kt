/*
 * Shows a list of notifications in a RecyclerView, one item_notification row each, with the body
 * and the date text. The adapter keeps the list and hands it with the position to the holder's
 * bind, which reads that entry.
 */
package com.brivario.Adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivario.R

class NotificationsAdapter(val myNotificationsList: ArrayList<com.brivario.Notification>?) : RecyclerView.Adapter<NotificationsAdapter.ItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_notification, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder?, position: Int) {
        holder?.bind(position,myNotificationsList)
    }

    override fun getItemCount(): Int {
        // A null list throws here instead of counting as empty, so the list must be set before the
        // view asks for items.
        return myNotificationsList!!.size
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val body: TextView = itemView.findViewById(R.id.item_notification_body)
        private val date: TextView = itemView.findViewById(R.id.item_notification_date)
        
        fun bind(position: Int, myNotificationsList: ArrayList<com.brivario.Notification>?) {
            // Positions come from getItemCount, so they stay within 0 until size.
            body.text = myNotificationsList!![position].body
            date.text = myNotificationsList[position].date
        }
    }
}
