/*
 * Shows a list of News items in a RecyclerView, one news_item row per entry, and passes row taps
 * back through three callbacks: show a body, toggle a like by id, and share a title and body. The
 * adapter gives the list and the callbacks to each holder's bind, which fills the views and sets
 * the click listeners. Like clicks also change the News object in the list, so a row bound again
 * later shows the new count and state.
 */
package com.brivario.Adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.brivario.News
import com.brivario.R

class NewsAdapter(private val newsList: ArrayList<News>?, private val showCallback: (String) -> Unit,
                  private val likeCallback: (Long) -> Unit, private val shareCallback: (String, String) -> Unit)
    : RecyclerView.Adapter<NewsAdapter.ItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.news_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder?, position: Int) {
        holder?.bind(position, newsList, showCallback, likeCallback, shareCallback)
    }

    override fun getItemCount(): Int {
        // The list must be non-null when RecyclerView asks for a count, because the !! throws on
        // null rather than treating it as empty.
        return newsList!!.size
    }


    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var text: TextView
        private var likesCount : TextView
        private var like: CheckBox
        private var date : TextView
        private var share : ViewGroup
        private var title : TextView

        init {
            text = itemView.findViewById(R.id.news_item_content)
            likesCount = itemView.findViewById(R.id.news_item_like_count)
            like = itemView.findViewById(R.id.news_item_like_button)
            date = itemView.findViewById(R.id.news_item_date)
            share = itemView.findViewById(R.id.news_item_share)
            title = itemView.findViewById(R.id.news_item_title)
        }

        fun bind(position: Int, newsList: ArrayList<News>?, showCallback: (String) -> Unit,
                 likeCallback: (Long) -> Unit, shareCallback: (String, String) -> Unit) {

            text.text = newsList!![position].body
            likesCount.text = newsList[position].likeCount.toString()
            date.text = newsList[position].date
            title.text = newsList[position].title
            // isLike works as a flag: 1 checks the box, and any other value leaves it unchecked.
            like.isChecked = newsList[position].isLike == 1

            like.setOnClickListener {
                // A CheckBox toggles itself before its click listener runs, so isChecked is
                // already the new state; both branches send the same id callback.
                if (like.isChecked){
                    likeCallback(newsList[position].id)

                    // Parses the shown count, which bind set from likeCount, and adds one, so "5"
                    // becomes "6"; the model is changed too so a rebind matches.
                    likesCount.text = (likesCount.text.toString().toInt()+1).toString()
                    newsList[position].isLike = 1
                    newsList[position].likeCount++
                }
                else{
                    likeCallback(newsList[position].id)

                    likesCount.text = (likesCount.text.toString().toInt()-1).toString()
                    newsList[position].isLike = 0
                    newsList[position].likeCount--
                }
            }

            text.setOnClickListener {
                showCallback(newsList[position].body)
            }

            share.setOnClickListener {
                shareCallback(newsList[position].title, newsList[position].body)
            }
        }
    }
}
