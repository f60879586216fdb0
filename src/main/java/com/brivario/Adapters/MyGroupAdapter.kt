/*
 * Lists the members of the user's group by full name and registration date. Each bound row's click
 * passes that row's UserInfo to the callback given to the adapter.
 */
package com.brivario.Adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.brivario.R
import com.brivario.UserInfo

import java.util.ArrayList

class MyGroupAdapter(
        val myGroupList: ArrayList<UserInfo>?, val showCallback: (UserInfo) -> Unit
) :
        RecyclerView.Adapter<MyGroupAdapter.ItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_my_group, parent, false)
        return ItemViewHolder(view)
    }

    /**
     * The two TextViews are looked up once, when the holder is created, and reused on every bind.
     */
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name = itemView.findViewById<TextView>(R.id.item_my_group_name)
        private val date = itemView.findViewById<TextView>(R.id.item_my_group_date)

        fun bind(
                position: Int, myGroupList: ArrayList<UserInfo>?,
                showCallback: (UserInfo) -> Unit
        ) {
            name.setText(myGroupList!![position].name + " " + myGroupList[position].surname)
            date.setText("Зарегистрирован: " + myGroupList[position].regDate)
            // The listener is replaced on each bind. It captures the position and list from this
            // bind, so a click reports the entry the row is currently showing.
            itemView.setOnClickListener { showCallback(myGroupList[position]) }
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder?, position: Int) {
        holder?.bind(position, myGroupList, showCallback)
    }

    /**
     * The list must be non-null when rows are counted, or the !! throws.
     */
    override fun getItemCount() = myGroupList!!.size
}
