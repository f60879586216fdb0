/*
 * Lists users in a RecyclerView, each row showing the full name and registration date. Tapping a
 * row passes that row's UserInfo to showCallback. All data comes from statList, which the adapter
 * reads but never changes.
 */
package com.brivario.Adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.brivario.R
import com.brivario.UserInfo

class StatisticsAdapter(val statList: ArrayList<UserInfo>?, val showCallback: (UserInfo) -> Unit) : RecyclerView.Adapter<StatisticsAdapter.ItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ItemViewHolder =
            ItemViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.statistics_item, parent, false))


    override fun onBindViewHolder(holder: ItemViewHolder?, position: Int) {
        holder?.bind(position, statList, showCallback)
    }

    override fun getItemCount(): Int {
        // The !! throws a NullPointerException when statList is null.
        return statList!!.size
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.statistics_item_name)
        private val date: TextView = itemView.findViewById(R.id.statistics_item_date)

        fun bind(position: Int, statList: ArrayList<UserInfo>?, showCallback: (UserInfo) -> Unit) {
            // Name and surname are joined with a single space.
            name.text = "${statList!![position].name} ${statList[position].surname}"
            date.text = "Зарегистрирован: ${statList[position].regDate}"
            // The listener is replaced on every bind, so a recycled row reports the entry at its
            // latest bound position.
            itemView.setOnClickListener { showCallback(statList[position]) }
        }
    }
}
