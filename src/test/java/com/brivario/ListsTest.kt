/*
 * Drives the paged list screens reached from the main menu (news, invited-user statistics,
 * cashback, summary table and operation history) against the test server's seeded data. open()
 * presses a menu button and starts whatever activity that click requested, and list() waits until
 * a RecyclerView holds an expected number of rows. Most tests follow one pattern: a first page of
 * 10 rows, a press of "more", a check of the larger count, then a login as an account with no data
 * and a wait for the empty view. Server state is edited directly between steps to control what the
 * app loads next.
 */
package com.brivario

import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import com.brivario.MenuActivities.CashbackActivity
import com.brivario.MenuActivities.HistoryActivity
import com.brivario.MenuActivities.NewsActivity
import com.brivario.MenuActivities.StatisticsActivity
import com.brivario.MenuActivities.SummaryActivity
import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.series.BaseSeries
import com.jjoe64.graphview.series.DataPoint
import com.jjoe64.graphview.series.OnDataPointTapListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.MySale
import stubs.server.MyShopping
import org.robolectric.Robolectric
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class ListsTest : AppTest() {

    /**
     * The class to start is read from the intent the click produced, so the helper works for any
     * menu button. The unchecked cast assumes the target is an Activity.
     */
    private fun open(menu: MenuActivity, button: Int): Activity {
        click(menu, button)
        val intent = shadowOf(menu).nextStartedActivity
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /**
     * Returns only once the adapter reports exactly size rows; a null adapter counts as not ready.
     */
    private fun list(root: Activity, id: Int, size: Int): RecyclerView {
        val list = root.findViewById<RecyclerView>(id)
        idleUntil { list.adapter?.itemCount == size }
        return list
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Empty placeholders are waited on until VISIBLE, which shows that loading finished with no
     * rows.
     */
    private fun awaitEmpty(root: Activity, id: Int) = idleUntil { root.findViewById<View>(id).visibility == View.VISIBLE }

    @Test
    fun newsArePagedLikedReadSharedAndClearTheBadge() {
        val menu = logIn("anna.smirnova@gmail.com", "anna12345")
        val news = open(menu, R.id.activity_menu_news) as NewsActivity
        val list = list(news, R.id.activity_news_content, 10)
        assertEquals("Итоги года", text(row(list, 0), R.id.news_item_title))
        // The first page holds 10 items, and "more" brings the list to all 13 seeded news.
        click(news, R.id.activity_news_more)
        idleUntil { list.adapter!!.itemCount == 13 }
        val first = row(list, 0)
        // The first item already has one like from user 3. Liking it as user 1 raises the shown
        // count to 2 at once, and the server's like set must become {3, 1}.
        first.findViewById<CheckBox>(R.id.news_item_like_button).performClick()
        assertEquals("2", text(first, R.id.news_item_like_count))
        idleUntil { server.state.news.single { it.id == 13L }.likes == setOf(3L, 1L) }
        // A second news screen must show the like as checked from server data. Unliking it there
        // brings the set back to {3} and the count back to 1.
        val again = list(open(menu, R.id.activity_menu_news), R.id.activity_news_content, 10)
        val liked = row(again, 0).findViewById<CheckBox>(R.id.news_item_like_button)
        assertTrue(liked.isChecked)
        liked.performClick()
        idleUntil { server.state.news.single { it.id == 13L }.likes == setOf(3L) }
        assertEquals("1", text(row(again, 0), R.id.news_item_like_count))
        // The next checks use the first screen's list again. Tapping the content opens its full
        // text, and share wraps a send intent in a chooser whose text is the title, a blank line,
        // then the body.
        row(list, 0).findViewById<View>(R.id.news_item_content).performClick()
        assertEquals(text(row(list, 0), R.id.news_item_content), dialog()!!.findViewById<TextView>(R.id.dialog_text_info_text).text)
        row(list, 0).findViewById<View>(R.id.news_item_share).performClick()
        val chooser = shadowOf(news).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Итоги года\n\nНовость №13: Итоги года. Подробности в приложении.", shared.getStringExtra(Intent.EXTRA_TEXT))
        news.finish()
        // The news screen's result is delivered to the menu through its shadow, and the unread
        // badge must then be hidden.
        shadowOf(menu).receiveResult(Intent(menu, NewsActivity::class.java), shadowOf(news).resultCode, null)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.activity_menu_news_count_container).visibility)
        // With no news on the server, the more button must stay hidden once the progress bar is
        // gone.
        server.state.news.clear()
        val none = open(menu, R.id.activity_menu_news)
        idleUntil { none.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        assertEquals(View.GONE, none.findViewById<View>(R.id.activity_news_more).visibility)
    }

    @Test
    fun statisticsListInvitedUsersPagedWithContacts() {
        val stats = open(logIn("anna.smirnova@gmail.com", "anna12345"), R.id.activity_menu_statistics)
        val list = list(stats, R.id.activity_statistics_content, 10)
        // The first page has 10 invited users and "more" adds one, giving 11.
        click(stats, R.id.activity_statistics_more)
        idleUntil { list.adapter!!.itemCount == 11 }
        val boris = row(list, 0)
        assertEquals("Борис Иванов", text(boris, R.id.statistics_item_name))
        boris.performClick()
        assertEquals("boris.ivanov@gmail.com", dialog()!!.findViewById<TextView>(R.id.dialog_user_contacts_email).text)
        // A second "more" must add nothing, so the count is still 11 after the looper idles.
        click(stats, R.id.activity_statistics_more)
        ShadowLooper.idleMainLooper()
        assertEquals(11, list.adapter!!.itemCount)
        // The other account has no invited users, so its statistics screen ends on the empty view.
        awaitEmpty(open(logIn("ivan.sidorov@gmail.com", "ivan12345"), R.id.activity_menu_statistics), R.id.activity_statistics_empty)
    }

    @Test
    fun cashbackRowsCountDownEverySecondInTheirOwnZoneAndStopWithTheScreen() {
        // The default zone is pinned to a fixed non-GMT zone for the countdown checks. It is
        // restored in finally, so later tests in the same JVM keep the original zone even if an
        // assertion fails.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"))
        try {
            cashbackCountdown()
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    private fun cashbackCountdown() {
        val menu = logIn("anna.smirnova@gmail.com", "anna12345")
        click(menu, R.id.activity_menu_cashback_list)
        // The activity controller is kept, unlike in open(), so the screen can be paused, stopped
        // and destroyed later.
        val screen = Robolectric.buildActivity(CashbackActivity::class.java, shadowOf(menu).nextStartedActivity).setup()
        val cashback = screen.get()
        val list = list(cashback, R.id.activity_cashback_content, 10)
        click(cashback, R.id.activity_cashback_more)
        idleUntil { list.adapter!!.itemCount == 11 }
        val first = row(list, 0)
        assertEquals("Сумма: 4.5", text(first, R.id.item_cashback_summ))
        val before = text(first, R.id.item_cashback_time)
        // The real sleep moves the wall clock, and idling the looper for a second runs the
        // per-second tick, so the first row's countdown text must have changed.
        Thread.sleep(1100)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertNotEquals(before, text(first, R.id.item_cashback_time))
        // Across all 11 rows, at least one target time has passed and shows the all-zero
        // countdown.
        val past = (0 until 11).map { text(row(list, it), R.id.item_cashback_time) }
        assertTrue(past.contains("До выставления монет на биржу:\n0 дней, 0 часов, 0 минут, 0 секунд"))
        assertEquals("Europe/Moscow", TimeZone.getDefault().id)
        // The menu clock is still formatted in GMT while the default zone is the pinned one, so
        // its text starts with the current GMT hour and minute.
        val gmt = SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date())
        assertTrue(menu.findViewById<TextView>(R.id.activity_menu_time).text.startsWith(gmt))
        // After the screen is destroyed, another second of wall time and two seconds of looper
        // time must leave the row's text unchanged. This shows the ticking stopped with the
        // screen.
        screen.pause().stop().destroy()
        val stopped = text(first, R.id.item_cashback_time)
        Thread.sleep(1100)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(stopped, text(first, R.id.item_cashback_time))
        awaitEmpty(open(logIn("boris.ivanov@gmail.com", "boris12345"), R.id.activity_menu_cashback_list), R.id.activity_cashback_empty)
    }

    @Test
    fun summaryTableIsPaged() {
        val summary = open(logIn("anna.smirnova@gmail.com", "anna12345"), R.id.activity_menu_summary_table) as SummaryActivity
        val list = list(summary, R.id.activity_summary_content, 10)
        val first = row(list, 0)
        // The first summary row shows the amount, the paid-out part over the amount (8.5 of 25.0)
        // and the cashback.
        assertEquals("25.0", text(first, R.id.item_summary_summ))
        assertEquals("Выплачено:\n8.5/25.0", text(first, R.id.item_summary_returned_summ))
        assertEquals("Кэшбек:\n1.2", text(first, R.id.item_summary_cashback))
        click(summary, R.id.activity_summary_more)
        idleUntil { list.adapter!!.itemCount == 11 }
        awaitEmpty(open(logIn("boris.ivanov@gmail.com", "boris12345"), R.id.activity_menu_summary_table), R.id.activity_summary_empty)
    }

    /**
     * Graph series keep their tap listener in a private field, so reflection is used to read it.
     * The listener is then invoked with the point whose x equals the given value, and the text of
     * the dialog the tap opens is returned. first throws if no point has that x.
     */
    private fun tap(graph: GraphView, x: Double): String {
        val series = graph.series.last() as BaseSeries<*>
        val listener = BaseSeries::class.java.getDeclaredField("mOnDataPointTapListener").apply { isAccessible = true }.get(series)
        (listener as OnDataPointTapListener).onTap(series, series.getValues(series.lowestValueX, series.highestValueX).asSequence().first { it.x == x } as DataPoint)
        return dialog()!!.findViewById<TextView>(R.id.dialog_ok_text).text.toString()
    }

    @Test
    fun historyTabsListsAndRateGraphs() {
        // Ten sales and seven purchases are added to the first user's seeded ones. Sales grow from
        // 10 to 13 after "more", so 3 existed before; purchases grow from 10 to 11, so 4 existed.
        val anna = server.state.user(1)!!
        repeat(10) { anna.sales.add(MySale("01.11.2026 10:00", "Продано $it", "B-$it")) }
        repeat(7) { anna.purchases.add(MyShopping("01.11.2026 10:00", "5", 6.0, "o$it", 0, "P-$it")) }
        val history = open(logIn("anna.smirnova@gmail.com", "anna12345"), R.id.activity_menu_operation_history) as HistoryActivity
        val pager = history.findViewById<ViewPager>(R.id.activity_history_data_content)
        // The pager opens on page 0 with the step 4 button disabled, and that page's list holds
        // three notifications.
        assertEquals(0, pager.currentItem)
        assertEquals(false, history.findViewById<View>(R.id.activity_history_data_step_4).isEnabled)
        assertEquals("Заявка 1765900000000100001 готова к оплате", text(row(list(history, R.id.history_step_4_content, 3), 0), R.id.item_notification_body))
        // Each step button moves the pager: step 1 to page 1, step 2 to page 2 and step 3 to page
        // 3.
        click(history, R.id.activity_history_data_step_1)
        assertEquals(1, pager.currentItem)
        val sales = list(history, R.id.history_step_1_content, 10)
        click(history, R.id.history_step_1_more)
        idleUntil { sales.adapter!!.itemCount == 13 }
        click(history, R.id.activity_history_data_step_2)
        assertEquals(2, pager.currentItem)
        val purchases = list(history, R.id.history_step_2_content, 10)
        // The first two purchases use different payment systems, shown as the suffix after the
        // amount.
        assertTrue(text(row(purchases, 0), R.id.item_history_operation_info).startsWith("Сумма: 25 ADV"))
        assertTrue(text(row(purchases, 1), R.id.item_history_operation_info).startsWith("Сумма: 10 PM"))
        click(history, R.id.history_step_2_more)
        idleUntil { purchases.adapter!!.itemCount == 11 }
        click(history, R.id.activity_history_data_step_3)
        assertEquals(3, pager.currentItem)
        val future = history.findViewById<GraphView>(R.id.graph_course_future)
        idleUntil { future.series.isNotEmpty() }
        // The forecast graph ends at x = 6, and x maps to the forecast entry at index x minus one.
        // Tapping x = 3.0 therefore shows entry 2, with the rate printed to two decimals.
        assertEquals(6.0, future.series[0].highestValueX, 0.0)
        val forecast = server.state.courseForecast[2]
        assertEquals("дата: ${forecast.date} курс: ${String.format("%.2f", forecast.exchange)}", tap(future, 3.0))
        val graph = history.findViewById<GraphView>(R.id.graph_course_history)
        idleUntil { graph.series.isNotEmpty() }
        // The history graph starts with 7 points. Choosing spinner item 1 changes the count to
        // some n, and the points are then the last n history entries, so x = 1.0 is month[0].
        assertEquals(7.0, graph.series.single().highestValueX, 0.0)
        history.findViewById<Spinner>(R.id.history_step_3_spinner).setSelection(1)
        idleUntil { graph.series.single().highestValueX != 7.0 }
        val month = server.state.courseHistory.takeLast(graph.series.single().highestValueX.toInt())
        assertEquals("дата: ${month[0].date} курс: ${String.format("%.2f", month[0].exchange)}", tap(graph, 1.0))
        val progress = history.findViewById<View>(R.id.progress_bar)
        // During maintenance the failed load must still hide the progress bar.
        server.maintenance = true
        history.findViewById<Spinner>(R.id.history_step_3_spinner).setSelection(2)
        idleUntil { progress.visibility == View.GONE }
        server.maintenance = false
        // With the history cleared, the graph keeps a single series that has no points.
        server.state.courseHistory.clear()
        history.findViewById<Spinner>(R.id.history_step_3_spinner).setSelection(3)
        idleUntil { progress.visibility == View.GONE && graph.series.single().isEmpty }
        click(history, R.id.activity_history_data_help)
        assertEquals(app.getString(R.string.history_instruction), dialog()!!.findViewById<TextView>(R.id.dialog_text_info_text).text)

        // An account with no data shows the empty view on each of the three list tabs.
        val empty = open(logIn("boris.ivanov@gmail.com", "boris12345"), R.id.activity_menu_operation_history)
        awaitEmpty(empty, R.id.history_step_4_empty)
        click(empty, R.id.activity_history_data_step_1)
        awaitEmpty(empty, R.id.history_step_1_empty)
        click(empty, R.id.activity_history_data_step_2)
        awaitEmpty(empty, R.id.history_step_2_empty)
    }
}
