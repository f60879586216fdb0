/*
 * Shows a paged news list fetched through Application.payment.getNews, starting at page 0 and
 * appending another page on each "more" tap. The first successful non-empty page makes getNews
 * build the adapter over the shared newsData list. Later pages from updateNews are appended to
 * that same list, and that adapter is notified of the new rows. The index field holds the next
 * page number to request. The adapter's callbacks open a text dialog, send a like with an ignored
 * reply, and share a news title and text through the system chooser.
 */
package com.brivario.MenuActivities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.brivario.Adapters.NewsAdapter
import com.brivario.Application
import com.brivario.BaseActivity
import com.brivario.Components.Viewer
import com.brivario.News
import com.brivario.R

class NewsActivity : BaseActivity() {
    var newsContent : RecyclerView? = null
    var newsData : ArrayList<News>? = null
    var progress : ViewGroup? = null
    /**
     * Next page to request, counting requests sent rather than pages received.
     */
    private var index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        // The launching intent is returned with RESULT_OK, so the caller sees OK however this
        // screen closes.
        setResult(Activity.RESULT_OK,intent)

        newsContent = findViewById(R.id.activity_news_content)
        newsContent!!.layoutManager = LinearLayoutManager(this)
        progress = findViewById(R.id.progress_bar)
        newsData = ArrayList()

        progress!!.visibility = View.VISIBLE
        getNews(index)
        // After the first request for page 0, index is 1, so "more" taps request pages 1, 2 and so
        // on.
        index++

        findViewById<View>(R.id.activity_news_more).setOnClickListener {
            updateNews(index)
            index++
        }
        findViewById<View>(R.id.activity_news_back).setOnClickListener {
            finish()
        }
    }

    private fun getNews(index : Int) {
        Application.payment.getNews(index) { res, news, _ ->
            if (res && news != null && news.isNotEmpty()) {
                progress!!.visibility = View.GONE
                newsData!!.addAll(news)
                // updateNews notifies the adapter set here by the first non-empty page.
                newsContent!!.adapter = NewsAdapter(newsData,
                    { text -> Viewer.initTextInfoDialog(this, text) },
                    { id -> Application.payment.likeNews(id) { _, _ -> } },
                    { title, text ->
                        val sendIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_TEXT, "$title\n\n$text")
                            type = "text/plain"
                        }
                        // Wrapping the intent in a chooser lets the user pick the app to share
                        // with.
                        startActivity(Intent.createChooser(sendIntent, "Поделиться"))
                    }
                )
            } else {
                // A failed or empty first page leaves no list to add to, so "more" goes too.
                findViewById<View>(R.id.activity_news_more).visibility = View.GONE
                progress!!.visibility = View.GONE
            }
        }
    }

    private fun updateNews(index : Int) {
        Application.payment.getNews(index) { res, news, _ ->
            if (res && news != null && news.isNotEmpty()){
                newsData!!.addAll(news)
                // For example, with 10 items already shown and 5 new ones, the size becomes 15,
                // the insert starts at 10 and covers 5 rows, and the list scrolls to row 10, the
                // first new item.
                newsContent!!.adapter?.notifyItemRangeInserted(newsData!!.size-news.size, news.size)
                newsContent!!.scrollToPosition(newsData!!.size-news.size)
            }
        }
    }
}
