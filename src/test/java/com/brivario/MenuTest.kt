/*
 * Covers the main menu screen and what it opens: profile data and limits, the clock, the
 * unread-news badge, first-run hints, pull-to-refresh and the periodic updater, the side panel and
 * exit prompts, settings, the QR code, the video dialog and the payment pages. Tests set server
 * state before or between logins to choose what the menu loads. They then read visible text,
 * dialogs, or the intents and notifications the shadows recorded. refresh() calls the swipe
 * layout's private listener by reflection in place of a real swipe.
 */
package com.brivario

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.brivario.Components.CircleProgressBar
import com.brivario.MenuActivities.SettingsActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.Booking
import stubs.server.DAY
import stubs.server.SNews
import stubs.server.today
import java.util.concurrent.TimeUnit

class MenuTest : AppTest() {

    private fun text(menu: MenuActivity, id: Int) = menu.findViewById<TextView>(id).text.toString()

    private fun hintText() = dialog()?.findViewById<TextView>(R.id.dialog_app_instruction_text)?.text?.toString()

    /**
     * Adds a booking dated today for the given user. The numbers below show it being subtracted
     * from both that user's personal limit and the day limit.
     */
    private fun book(userId: Long, amount: Double) {
        server.state.bookings.add(Booking(userId, amount, "test", today().format(DAY)))
    }

    /**
     * The cast fails if the current dialog is not an AlertDialog.
     */
    private fun alert() = dialog() as AlertDialog

    @Test
    fun mainScreenShowsTheUsersDataLimitsAndClock() {
        // With 75 booked today, the personal residue is 300 − 75 = 225 and the day residue is 5000
        // − 75 = 4925. The percent labels show residue over limit: 225 / 300 = 75%, and 4925 /
        // 5000 = 98.5%, shown as 98%.
        book(2, 75.0)
        val menu = logIn("boris.ivanov@gmail.com", "boris12345")
        assertEquals("Борис Иванов", text(menu, R.id.activity_menu_name))
        assertEquals("NLT100002", text(menu, R.id.activity_menu_uid))
        assertEquals("3", text(menu, R.id.activity_menu_count_coins))
        assertEquals("40", text(menu, R.id.activity_menu_nominal))
        assertEquals("Анна", text(menu, R.id.activity_menu_invite_name))
        assertEquals("100001", text(menu, R.id.activity_menu_invite_uid))
        assertEquals("С нами с: 03.02.2025", text(menu, R.id.activity_menu_register_date))
        assertEquals("5000", text(menu, R.id.activity_menu_day_limit))
        assertEquals("4925", text(menu, R.id.activity_menu_day_limit_residue))
        assertEquals("300", text(menu, R.id.activity_menu_personal_limit))
        assertEquals("225", text(menu, R.id.activity_menu_personal_limit_residue))
        assertEquals("75%", text(menu, R.id.activity_menu_used_limit_percent))
        assertEquals("98%", text(menu, R.id.activity_menu_used_day_limit_percent))
        assertEquals("0.85USD", text(menu, R.id.activity_menu_course))
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.activity_menu_account_verify).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.activity_menu_account_not_verify).visibility)
        // The clock is read, then real time and looper time both advance, so the clock must have
        // ticked. The circular bars must hold the same 75 and 98 as the labels.
        val clock = text(menu, R.id.activity_menu_time)
        Thread.sleep(1100)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(75f, menu.findViewById<CircleProgressBar>(R.id.activity_menu_personal_limit_residue_progress).getProgress())
        assertEquals(98f, menu.findViewById<CircleProgressBar>(R.id.activity_menu_day_limit_residue_progress).getProgress())
        assertNotEquals(clock, text(menu, R.id.activity_menu_time))
        assertTrue(text(menu, R.id.activity_menu_date).endsWith("|  GMT+0"))
    }

    @Test
    fun uidIsCopiedAndInviterOpensContacts() {
        val menu = logIn("boris.ivanov@gmail.com", "boris12345")
        // Copy shows a toast and puts the prefixed identifier on the clipboard.
        click(menu, R.id.activity_menu_copy_uid)
        awaitToast(R.string.ID_is_copied)
        val clipboard = menu.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("NLT100002", clipboard.primaryClip!!.getItemAt(0).text)
        // The inviter button opens the inviter's contacts, while for the other account the button
        // is INVISIBLE.
        click(menu, R.id.activity_menu_inviter_view)
        assertEquals("anna.smirnova@gmail.com", dialog()!!.findViewById<TextView>(R.id.dialog_user_contacts_email).text)
        assertEquals(View.INVISIBLE, logIn("anna.smirnova@gmail.com", "anna12345").findViewById<View>(R.id.activity_menu_inviter_view).visibility)
    }

    @Test
    fun unreadNewsBadgeIsCappedAt99() {
        // The first account starts with 3 unread news. Adding 120 more makes 123, and the badge
        // shows 99.
        assertEquals("3", text(logIn("anna.smirnova@gmail.com", "anna12345"), R.id.activity_menu_news_count))
        repeat(120) { server.state.news.add(SNews(100L + it, "16.12.2026 10:00", "Новость", "Текст")) }
        assertEquals("99", text(logIn("anna.smirnova@gmail.com", "anna12345"), R.id.activity_menu_news_count))
        // This login's screen is kept. After the last read id is set above every news id, a new
        // login hides the badge container, while the kept screen still shows its messages
        // indicator.
        val none = logIn("boris.ivanov@gmail.com", "boris12345")
        server.state.user(2)!!.lastNewsId = 1000
        assertEquals(View.GONE, logIn("boris.ivanov@gmail.com", "boris12345").findViewById<View>(R.id.activity_menu_news_count_container).visibility)
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.activity_menu_messages_indicator).visibility)
    }

    @Test
    fun hintsFollowVerificationAndCodesAndCanBeSwitchedOff() {
        // Hints follow the account's state and depend on order. The unverified account sees step 1
        // and the next account sees step 2. Ticking "not show more" and pressing OK suppresses
        // that account's hints, so its next login shows no dialog. The first account gets step 3
        // as a toast on one login and the step 4 dialog, with an image, on the next.
        logIn("ivan.sidorov@gmail.com", "ivan12345")
        assertEquals(app.getString(R.string.instruction_step_1), hintText())
        logIn("boris.ivanov@gmail.com", "boris12345")
        assertEquals(app.getString(R.string.instruction_step_2), hintText())
        dialog()!!.findViewById<CheckBox>(R.id.dialog_app_instruction_not_show_more).isChecked = true
        click(dialog()!!, R.id.dialog_app_instruction_btn_ok)
        logIn("boris.ivanov@gmail.com", "boris12345")
        assertEquals(null, dialog())
        logIn("anna.smirnova@gmail.com", "anna12345")
        awaitToast(R.string.instruction_step_3)
        logIn("anna.smirnova@gmail.com", "anna12345")
        assertEquals(app.getString(R.string.instruction_step_4), hintText())
        assertEquals(View.VISIBLE, dialog()!!.findViewById<View>(R.id.dialog_app_instruction_image).visibility)
    }

    /** Pulls the main screen down, as the user's swipe does. */
    private fun refresh(menu: MenuActivity) {
        // isRefreshing is set first, matching the state a real swipe leaves before the listener
        // fires. The listener is a private field of the layout, so it is read by reflection.
        val swipe = menu.findViewById<SwipeRefreshLayout>(R.id.activity_menu_swipe)
        swipe.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun zeroLimitsShowZeroPercentOnOpenAndRefresh() {
        // With both limits at zero, the percent labels show 0% on the first load and after a
        // refresh. The changed course confirms that the refresh really reloaded the data.
        server.state.dayLimit = 0.0
        server.state.user(2)!!.limit = 0.0
        val menu = logIn("boris.ivanov@gmail.com", "boris12345")
        assertEquals("0%", text(menu, R.id.activity_menu_used_limit_percent))
        assertEquals("0%", text(menu, R.id.activity_menu_used_day_limit_percent))
        server.state.course = 0.5
        refresh(menu)
        idleUntil { text(menu, R.id.activity_menu_course) == "0.5USD" }
        assertEquals("0%", text(menu, R.id.activity_menu_used_day_limit_percent))
    }

    @Test
    fun pullToRefreshAndTheUpdaterReloadTheData() {
        val menu = logIn("boris.ivanov@gmail.com", "boris12345")
        // Booking 150 after login and then refreshing gives a residue of 300 − 150 = 150, and 150
        // / 300 = 50%.
        book(2, 150.0)
        refresh(menu)
        idleUntil { text(menu, R.id.activity_menu_personal_limit_residue) == "150" }
        assertEquals("50%", text(menu, R.id.activity_menu_used_limit_percent))
        // A refresh during maintenance must still stop the spinner and hide the progress bar.
        server.maintenance = true
        refresh(menu)
        idleUntil { !menu.findViewById<SwipeRefreshLayout>(R.id.activity_menu_swipe).isRefreshing }
        assertEquals(View.GONE, menu.findViewById<View>(R.id.progress_bar).visibility)
        server.maintenance = false
        server.state.course = 0.9
        // Advancing five minutes of looper time runs the periodic updater, which picks up the new
        // course.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES)
        idleUntil { text(menu, R.id.activity_menu_course) == "0.9USD" }
        // After the account is unverified and the server is marked outdated, the next update must
        // start the login screen with the logout flag set.
        server.state.user(2)!!.isVerified = 0
        server.outdated = true
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES)
        val login = awaitStarted(menu)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra(LoginActivity.IS_LOGOUT, false))
    }

    @Test
    fun sideMenuOpensClosesAndBackAsksBeforeLeaving() {
        val menu = logIn("anna.smirnova@gmail.com", "anna12345")
        val panel = menu.findViewById<View>(R.id.activity_menu_menu)
        // The panel needs a layout pass before it has a width. While hidden it is shifted right by
        // that width; opening it brings translationX to 0 and shows the background overlay.
        ShadowLooper.idleMainLooper()
        assertTrue(panel.width > 0)
        assertEquals(panel.width.toFloat(), panel.translationX)
        click(menu, R.id.activity_menu_toolbar_menu)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(menu.isMenuShow)
        assertEquals(0f, panel.translationX)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.activity_menu_transparent_bg).visibility)
        // Back closes the open panel instead of leaving the screen.
        menu.onBackPressed()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(menu.isMenuShow)
        assertEquals(panel.width.toFloat(), panel.translationX)
        // Two quick clicks leave the panel closed. Back with the panel closed then asks first: the
        // negative button keeps the screen, and the positive button finishes it.
        click(menu, R.id.activity_menu_toolbar_menu)
        click(menu, R.id.activity_menu_toolbar_menu)
        assertFalse(menu.isMenuShow)
        menu.onBackPressed()
        assertFalse(menu.isFinishing)
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(menu.isFinishing)
        menu.onBackPressed()
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(menu.isFinishing)
    }

    @Test
    fun logoutAsksFirstAndAboutOpens() {
        val menu = logIn("anna.smirnova@gmail.com", "anna12345")
        // Logout asks with the change-user message. Cancel keeps the menu; confirm finishes it and
        // starts the login screen, whose form shows at once.
        click(menu, R.id.activity_menu_toolbar_logout)
        assertEquals(app.getString(R.string.dialog_change_user), alert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(menu.isFinishing)
        click(menu, R.id.activity_menu_toolbar_logout)
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(menu.isFinishing)
        val login = start(LoginActivity::class.java, awaitStarted(menu))
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.activity_login_authorization_container).visibility)
        // The about button on the finishing menu still opens its dialog.
        click(menu, R.id.activity_menu_show_about)
        assertTrue(dialog()!!.isShowing)
    }

    @Test
    fun settingsAreStoredAndSoundAndVibrationFollowPush() {
        val settings = start(SettingsActivity::class.java)
        val push = settings.findViewById<CheckBox>(R.id.activity_settings_push)
        val sound = settings.findViewById<CheckBox>(R.id.activity_settings_sound)
        val vibrate = settings.findViewById<CheckBox>(R.id.activity_settings_vibrate)
        // All three boxes start checked, and sound is enabled.
        assertTrue(push.isChecked && sound.isChecked && vibrate.isChecked && sound.isEnabled)
        // Unticking sound and then push disables both sound and vibration. A new screen reads the
        // stored values: push and sound are off, and vibration is disabled but still checked,
        // because only push was unticked for it.
        sound.performClick()
        push.performClick()
        assertFalse(sound.isEnabled || vibrate.isEnabled)
        val again = start(SettingsActivity::class.java)
        assertFalse(again.findViewById<CheckBox>(R.id.activity_settings_push).isChecked)
        assertFalse(again.findViewById<CheckBox>(R.id.activity_settings_sound).isChecked)
        assertFalse(again.findViewById<CheckBox>(R.id.activity_settings_vibrate).isEnabled)
        assertTrue(again.findViewById<CheckBox>(R.id.activity_settings_vibrate).isChecked)
    }

    @Test
    fun qrCodeShowsTheIdAndIsSharedAsPng() {
        val menu = logIn("anna.smirnova@gmail.com", "anna12345")
        click(menu, R.id.activity_menu_qr_code)
        val qr = dialog()!!
        // The dialog's bitmap is decoded with ZXing, and the text must be the account's prefixed
        // identifier.
        val bitmap = (qr.findViewById<ImageView>(R.id.dialog_show_qr_code_image).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals("NLT100001", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
        click(qr, R.id.dialog_show_qr_code_share)
        // Sharing sends the image as PNG through the file provider with this authority, and the
        // file it names in the external cache must not be empty.
        val share = awaitStarted(menu)
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/png", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.brivario.provider", uri.authority)
        assertTrue(java.io.File(menu.externalCacheDir, uri.lastPathSegment!!).length() > 0)
    }

    @Test
    fun upLifeEmbedsTheVideoAndOpensItsLinks() {
        val menu = logIn("anna.smirnova@gmail.com", "anna12345")
        click(menu, R.id.activity_menu_uplife_course)
        val upLife = dialog()!!
        // The web view must have loaded inline HTML that contains an embed path. Each button then
        // starts a view intent carrying its link.
        assertTrue(shadowOf(upLife.findViewById<WebView>(R.id.dialog_uplife_web_view)).lastLoadData.data.contains("youtube.com/embed/"))
        click(upLife, R.id.dialog_show_youtube_btn)
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=EW28k8LLWGE"), awaitStarted(menu).data)
        click(upLife, R.id.dialog_uplife_courses)
        assertEquals(Uri.parse(app.getString(R.string.contact_4)), awaitStarted(menu).data)
    }

    /**
     * Opens the gratitude dialog, chooses a payment system, and returns the web view of the
     * full-screen dialog that this choice opens.
     */
    private fun payWeb(menu: MenuActivity, system: Int): WebView {
        click(menu, R.id.activity_menu_gratitude)
        click(dialog()!!, system)
        return dialog()!!.findViewById(R.id.dialog_full_screen_web_view)
    }

    @Test
    fun gratitudeNeedsACodeThenPaysThroughTheForm() {
        // For this account, choosing a system only shows a toast pointing to personal data.
        click(logIn("boris.ivanov@gmail.com", "boris12345").also { click(it, R.id.activity_menu_gratitude) }.let { dialog()!! }, R.id.dialog_gratitude_advcash)
        awaitToast(R.string.toast_cash_is_absent_go_to_personal_data)
        val menu = logIn("anna.smirnova@gmail.com", "anna12345")
        val adv = payWeb(menu, R.id.dialog_gratitude_advcash)
        assertTrue(shadowOf(adv).lastLoadData.data.contains("ac_comments"))
        // The web view client is driven directly. A page start at the success address, with a
        // query string added, must show the success toast, and the failure address for the other
        // system shows the failure toast.
        shadowOf(adv).webViewClient.onPageStarted(adv, app.getString(R.string.pay_ok_adv) + "?x=1", null)
        awaitToast(R.string.gratitude_success)
        val pm = payWeb(menu, R.id.dialog_gratitude_pm)
        shadowOf(pm).webViewClient.onPageStarted(pm, app.getString(R.string.no_pay_pm), null)
        awaitToast(R.string.gratitude_unsuccess)
        // Exactly one notification must have been posted, titled with the gratitude string.
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, notifications.size)
        assertEquals(app.getString(R.string.gratitude), shadowOf(notifications[0]).contentTitle)
    }
}
