/*
 * Shows chat messages, laying out the user's own messages differently from everyone else's.
 * getItemViewType compares each message's sender name with the name given to the adapter.
 * onCreateViewHolder picks one of two layouts from that type, and onBindViewHolder works the type
 * out again to pick the matching bind method. notifySet swaps in a new list after a message is
 * added.
 */
package com.brivario.Adapters

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.brivario.Message
import com.brivario.R

import java.util.ArrayList

class ChatAdapter(var chatList: ArrayList<Message>?, val name: String) :
        RecyclerView.Adapter<ChatAdapter.ItemViewHolder>() {
    /**
     * These two values are the view types returned by getItemViewType and checked when the adapter
     * creates and binds rows.
     */
    companion object {
        val OUTGOING_MESSAGE = 0
        val INCOMING_MESSAGE = 1
    }

    /**
     * The list is replaced and only its last position is announced as inserted, so this call fits
     * the case where exactly one message was added at the end.
     */
    fun notifySet(chatList: ArrayList<Message>?) {
        this.chatList = chatList
        notifyItemInserted(chatList!!.size - 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ItemViewHolder {
        val holder: ItemViewHolder
        // The view type decides which layout is inflated, so a holder always holds the view ids
        // its bind method looks up.
        if (viewType == OUTGOING_MESSAGE) {
            val view = LayoutInflater.from(parent?.context)
                    .inflate(R.layout.item_message_outgoing, parent, false)
            holder = ItemViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent?.context)
                    .inflate(R.layout.item_message_incoming, parent, false)
            holder = ItemViewHolder(view)
        }
        return holder
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Views are looked up with findViewById on every bind, because this holder does not keep
         * references to them.
         */
        fun bindOutgoingMessage(position: Int, chatList: ArrayList<Message>?) {
            val name = itemView.findViewById<TextView>(R.id.item_message_outgoing_name)
            name.setText(chatList!![position].name)
            // The message's color must be a string Color.parseColor accepts, such as "#RRGGBB";
            // otherwise it throws IllegalArgumentException.
            name.setTextColor(Color.parseColor(chatList[position].color))

            itemView.findViewById<TextView>(R.id.item_message_outgoing_date).setText(chatList[position].date)
            itemView.findViewById<TextView>(R.id.item_message_outgoing_message).setText(chatList[position].message)
        }

        fun bindIncomingMessage(position: Int, chatList: ArrayList<Message>?) {
            val name = itemView.findViewById<TextView>(R.id.item_message_incoming_name)
            name.setText(chatList!![position].name)
            name.setTextColor(Color.parseColor(chatList[position].color))

            itemView.findViewById<TextView>(R.id.item_message_incoming_date).setText(chatList[position].date)
            itemView.findViewById<TextView>(R.id.item_message_incoming_message).setText(chatList[position].message)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A message counts as outgoing only when its sender name exactly equals the adapter's
        // name. For example, with name "Ann" a message from "Ann" gives 0 and one from "ann" gives
        // 1.
        if (chatList!![position].name == name) {
            return OUTGOING_MESSAGE
        }
        return INCOMING_MESSAGE
    }

    override fun onBindViewHolder(holder: ItemViewHolder?, position: Int) {
        // The type is worked out again from the same message, so it matches the layout that was
        // inflated for this holder.
        if (getItemViewType(position) == OUTGOING_MESSAGE)
            holder?.bindOutgoingMessage(position, chatList)
        else
            holder?.bindIncomingMessage(position, chatList)
    }

    /**
     * chatList must be non-null here, because of the !! on it.
     */
    override fun getItemCount() = chatList!!.size
}
