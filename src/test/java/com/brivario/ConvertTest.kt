/*
 * Covers conversion from the menu: choosing a payment system, accepting the licence, the order
 * dialog's amount checks, booking against the day limit, the signed payment form in a WebView, and
 * the orders list. Tests set server.state (orders, bookings, dayLimit, course) and flags such as
 * maintenance before driving the UI. They then check both the dialogs shown and what the server
 * recorded. Payment results are simulated by calling the WebView client's onPageStarted with the
 * success or failure URL taken from resources.
 */
package com.brivario

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.brivario.MenuActivities.ConvertMoneyActivity
import com.brivario.MenuActivities.OrderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.server.Booking
import stubs.server.DAY
import stubs.server.SOrder
import stubs.server.today
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

class ConvertTest : AppTest() {

    /**
     * The menu is returned as well, so the conversion screen's result can be fed back to it.
     */
    private fun convert(login: String, password: String): Pair<MenuActivity, ConvertMoneyActivity> {
        val menu = logIn(login, password)
        click(menu, R.id.activity_menu_add_cash)
        return menu to next(menu, ConvertMoneyActivity::class.java)
    }

    /** Picks a payment system, accepts the licence and waits for the order dialog. */
    private fun orderDialog(screen: ConvertMoneyActivity, system: Int = R.id.activity_convert_money_advcash) = run {
        // dialog() here is the licence dialog the system button opened. Accepting it leads to the
        // order dialog, which is recognised by its amount field.
        click(screen, system)
        click(dialog()!!, R.id.dialog_license_accept)
        idleUntil { dialog()?.findViewById<View>(R.id.dialog_order_summ) != null }
        dialog()!!
    }

    private fun order(screen: ConvertMoneyActivity, amount: String) = orderDialog(screen).also {
        type(it, R.id.dialog_order_summ, amount)
        click(it, R.id.dialog_order_code_send)
    }

    private fun awaitForm(): WebView {
        idleUntil { dialog()?.findViewById<View>(R.id.dialog_full_screen_web_view) != null }
        return dialog()!!.findViewById(R.id.dialog_full_screen_web_view)
    }

    /**
     * Pulls a hidden input's value out of the form HTML by name; !! fails the test if the field is
     * absent.
     */
    private fun field(form: String, name: String) = Regex("name=\"$name\" value=\"([^\"]*)\"").find(form)!!.groupValues[1]

    private fun bookings(userId: Long) = server.state.bookings.filter { it.userId == userId }.map { it.amount }

    private fun orders(userId: Long) = server.state.orders.filter { it.userId == userId }.map { it.summ }

    @Test
    fun bookedAmountIsPaidThroughTheSignedAdvCashForm() {
        // Clearing the preset orders lets the flow reach the order dialog. With them left in
        // place, a waiting order goes straight to a payment form, as a later test shows.
        server.state.orders.clear()
        val (menu, screen) = convert("anna.smirnova@gmail.com", "anna12345")
        order(screen, "10")
        val web = awaitForm()
        val form = shadowOf(web).lastLoadData.data
        val orderId = field(form, "ac_order_id")
        // The whole 10 is booked for user 1, and the booking carries the order id written into the
        // form.
        assertEquals(listOf(10.0), bookings(1))
        assertEquals(orderId, server.state.bookings[0].order)
        // The expected sign is the SHA-256 of the colon-joined account fields, amount 10,
        // currency, secret and order id, as hex. %064x pads with zeros to 64 digits.
        val sign = "%064x".format(BigInteger(1, MessageDigest.getInstance("SHA-256").digest("payments@brivario.example:Brivario:10:USD:sci-secret:$orderId".toByteArray())))
        assertEquals(sign, field(form, "ac_sign"))
        assertTrue(form.contains(app.getString(R.string.confirm_payment)))
        // Loading the success URL reports success. No order is created because the whole amount
        // was booked.
        shadowOf(web).webViewClient.onPageStarted(web, app.getString(R.string.pay_ok_adv), null)
        awaitToast(R.string.convert_success)
        assertTrue(orders(1).isEmpty())
        // After the course changes, feeding the screen's result back to the menu makes it fetch
        // and show the new course as 0.95USD.
        server.state.course = 0.95
        shadowOf(menu).receiveResult(Intent(menu, ConvertMoneyActivity::class.java), shadowOf(screen).resultCode, null)
        idleUntil { menu.findViewById<TextView>(R.id.activity_menu_course).text == "0.95USD" }
    }

    @Test
    fun licenceMustBeAcceptedAndVerificationAndCodesAreChecked() {
        server.state.orders.clear()
        val (_, screen) = convert("anna.smirnova@gmail.com", "anna12345")
        click(screen, R.id.activity_convert_money_pm)
        // Rejecting the licence closes its dialog, and nothing else appears within a second of
        // looper time.
        click(dialog()!!, R.id.dialog_license_reject)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(null, dialog())
        // An unverified user is sent to verification. A user with no payment code is sent to
        // personal data, both right after accepting the licence.
        val unverified = convert("ivan.sidorov@gmail.com", "ivan12345").second
        click(unverified, R.id.activity_convert_money_advcash)
        click(dialog()!!, R.id.dialog_license_accept)
        awaitToast(R.string.account_not_verify_go_to)
        val noCode = convert("boris.ivanov@gmail.com", "boris12345").second
        click(noCode, R.id.activity_convert_money_pm)
        click(dialog()!!, R.id.dialog_license_accept)
        awaitToast(R.string.toast_cash_is_absent_go_to_personal_data)
        // With maintenance on, both systems on the first screen report failure and hide the
        // progress bar.
        server.maintenance = true
        for (system in listOf(R.id.activity_convert_money_advcash, R.id.activity_convert_money_pm)) {
            click(screen, system)
            click(dialog()!!, R.id.dialog_license_accept)
            awaitToast(R.string.convert_unsuccess)
            assertEquals(View.GONE, screen.findViewById<View>(R.id.progress_bar).visibility)
        }
    }

    @Test
    fun orderDialogChecksTheAmountAndFixesTheFirstPurchase() {
        server.state.orders.clear()
        val screen = convert("anna.smirnova@gmail.com", "anna12345").second
        // 0.1, a comma decimal and a lone dot are all invalid. 600 exceeds the balance, and no
        // booking is made for any of them.
        order(screen, "0.1")
        awaitToast(R.string.enter_correct_order_summ)
        order(screen, "1,5")
        awaitToast(R.string.enter_correct_order_summ)
        order(screen, ".")
        awaitToast(R.string.enter_correct_order_summ)
        order(screen, "600")
        awaitToast(R.string.amount_greater_than_balance)
        assertTrue(bookings(1).isEmpty())
        // Giving user 2 a code lets them reach the order dialog. Their first conversion is fixed
        // at 1 in a disabled field.
        server.state.user(2)!!.advCode = "U111122223333"
        val first = orderDialog(convert("boris.ivanov@gmail.com", "boris12345").second)
        val amount = first.findViewById<EditText>(R.id.dialog_order_summ)
        assertEquals("1", amount.text.toString())
        assertFalse(amount.isEnabled)
        assertTrue(first.findViewById<TextView>(R.id.dialog_order_text_limit_settled).text.startsWith(app.getString(R.string.first_convertation_1_usd)))
        val seller = convert("vera.petrova@gmail.com", "vera12345").second
        // The same flow books 2000 for this account, where 600 was refused for the first one.
        order(seller, "2000")
        awaitForm()
        assertEquals(listOf(2000.0), bookings(3))
    }

    @Test
    fun beyondTheDaysRemainderTheRestBecomesAnOrderAfterPaying() {
        server.state.orders.clear()
        // With a day limit of 5, an order of 8 books 5 and shows the with-order confirmation.
        // After payment the remaining 3 becomes an order.
        server.state.dayLimit = 5.0
        val screen = convert("anna.smirnova@gmail.com", "anna12345").second
        order(screen, "8")
        val web = awaitForm()
        assertEquals(listOf(5.0), bookings(1))
        assertTrue(shadowOf(web).lastLoadData.data.contains(app.getString(R.string.confirm_payment_with_order)))
        shadowOf(web).webViewClient.onPageStarted(web, app.getString(R.string.pay_ok_adv), null)
        awaitToast(R.string.convert_success)
        idleUntil { orders(1) == listOf(3.0) }
    }

    @Test
    fun withoutDayRemainderOrInAQueueOnlyAnOrderIsCreated() {
        server.state.orders.clear()
        // Another user's 5000 booking today leaves no remainder, so the dialog names tomorrow's
        // date. 20 then becomes only an order.
        server.state.bookings.add(Booking(5, 5000.0, "x", today().format(DAY)))
        val screen = convert("anna.smirnova@gmail.com", "anna12345").second
        val dialog = orderDialog(screen)
        val text = dialog.findViewById<TextView>(R.id.dialog_order_text_limit_settled)
        idleUntil { text.text.endsWith(today().plusDays(1).format(DAY)) }
        type(dialog, R.id.dialog_order_summ, "20")
        click(dialog, R.id.dialog_order_code_send)
        idleUntil { orders(1) == listOf(20.0) }
        assertTrue(bookings(1).isEmpty())

        // Clearing bookings while another user's order waits three days ahead creates a queue.
        // User 1's orders are removed so the dialog opens fresh.
        server.state.bookings.clear()
        server.state.orders.add(SOrder("9", 2, 5.0, today().plusDays(3).format(DAY)))
        server.state.orders.removeIf { it.userId == 1L }
        val queued = orderDialog(convert("anna.smirnova@gmail.com", "anna12345").second)
        // The amount checks still apply in the queue, and an accepted 30 becomes only an order.
        type(queued, R.id.dialog_order_summ, ".")
        click(queued, R.id.dialog_order_code_send)
        awaitToast(R.string.enter_correct_order_summ)
        type(queued, R.id.dialog_order_summ, "600")
        click(queued, R.id.dialog_order_code_send)
        awaitToast(R.string.amount_greater_than_balance)
        val again = orderDialog(convert("anna.smirnova@gmail.com", "anna12345").second)
        type(again, R.id.dialog_order_summ, "30")
        click(again, R.id.dialog_order_code_send)
        idleUntil { orders(1) == listOf(30.0) }
        assertTrue(bookings(1).isEmpty())
    }

    @Test
    fun limitSettledMeanwhileOrAFailedBookingIsReported() {
        server.state.orders.clear()
        val screen = convert("anna.smirnova@gmail.com", "anna12345").second
        val dialog = orderDialog(screen)
        // This booking is added after the dialog loaded its limit, so the server's answer is that
        // the limit is now settled.
        server.state.bookings.add(Booking(1, 495.0, "other", today().format(DAY)))
        type(dialog, R.id.dialog_order_summ, "10")
        click(dialog, R.id.dialog_order_code_send)
        awaitToast(R.string.limit_is_settled)
        val failing = orderDialog(screen)
        // A booking that fails under maintenance reports failure and hides the progress bar.
        server.maintenance = true
        type(failing, R.id.dialog_order_summ, "2")
        click(failing, R.id.dialog_order_code_send)
        awaitToast(R.string.convert_unsuccess)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    @Config(instrumentedPackages = ["com.brivario.MenuActivities"])
    fun waitingOrderGoesStraightToThePmFormWhichFailsAndExpires() {
        // Without clearing, the preset waiting order skips the order dialog. Its id and amount 25
        // go straight into the form.
        val screen = convert("anna.smirnova@gmail.com", "anna12345").second
        click(screen, R.id.activity_convert_money_pm)
        click(dialog()!!, R.id.dialog_license_accept)
        val web = awaitForm()
        val form = shadowOf(web).lastLoadData.data
        assertEquals("1765900000000100001", field(form, "ORDER_ID"))
        assertEquals("25", Regex("name=\"PAYMENT_AMOUNT\" value=\"([^\"]*)\"").find(form)!!.groupValues[1])
        assertTrue(form.contains(app.getString(R.string.confirm_order)))
        // The failure URL shows the unsuccess dialog and posts exactly one notification with the
        // same text.
        shadowOf(web).webViewClient.onPageStarted(web, app.getString(R.string.no_pay_pm), null)
        awaitToast(R.string.convert_unsuccess)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(app.getString(R.string.convert_unsuccess), shadowOf(notifications.single()).contentText)
        // A user takes a moment to open the next form; by then the closed form's timer has stopped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        click(screen, R.id.activity_convert_money_advcash)
        click(dialog()!!, R.id.dialog_license_accept)
        // awaitForm waits for the payment form, and the dialog taken after it is that form.
        val expiring = dialog().also { awaitForm() }.let { dialog()!! }
        // Advancing 301 seconds of looper time lets the form's timer close it and show the
        // time-finished message.
        ShadowLooper.idleMainLooper(301, TimeUnit.SECONDS)
        assertFalse(expiring.isShowing)
        awaitToast(R.string.pay_time_is_finished)
    }

    @Test
    fun myOrdersArePaidOrRemoved() {
        // A second order, due in two days, joins the preset one. The preset order lists first and
        // is payable.
        server.state.orders.add(SOrder("777", 1, 12.5, today().plusDays(2).format(DAY)))
        val menu = logIn("anna.smirnova@gmail.com", "anna12345")
        click(menu, R.id.activity_menu_my_orders)
        val screen = next(menu, OrderActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.activity_order_content)
        val ready = row(list, 0)
        assertEquals("1765900000000100001", ready.findViewById<TextView>(R.id.item_order_id).text)
        assertEquals("Сумма: 25.0$", ready.findViewById<TextView>(R.id.item_order_summ).text)
        // Paying starts ConvertMoneyActivity for a result with the UCODE and IS_VERIFY extras.
        ready.findViewById<View>(R.id.item_order_pay).performClick()
        val pay = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ConvertMoneyActivity::class.java.name, pay.intent.component!!.className)
        assertEquals("U123456789012", pay.intent.getStringExtra("UCODE"))
        assertEquals(1, pay.intent.getIntExtra("IS_VERIFY", 0))
        val later = today().plusDays(2).format(DAY)
        // The not-yet-due order explains when it becomes payable instead.
        row(list, 1).findViewById<View>(R.id.item_order_pay).performClick()
        awaitToast("Время оплаты заказа ещё не подошло, оплата данного заказа станет доступна $later в 00:00 GMT+0")
        // The negative button keeps both rows. The positive one deletes the order on the server,
        // and the list shrinks to the remaining one.
        row(list, 0).findViewById<View>(R.id.item_order_remove).performClick()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(2, list.adapter!!.itemCount)
        row(list, 0).findViewById<View>(R.id.item_order_remove).performClick()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("777"), server.state.orders.filter { it.userId == 1L }.map { it.id })
        assertEquals("777", row(list, 0).findViewById<TextView>(R.id.item_order_id).text)

        // User 2 has no orders, so the empty view shows. Under maintenance the list only hides its
        // progress bar.
        logIn("boris.ivanov@gmail.com", "boris12345")
        val none = start(OrderActivity::class.java)
        idleUntil { none.findViewById<View>(R.id.activity_order_empty).visibility == View.VISIBLE }
        server.maintenance = true
        val failed = start(OrderActivity::class.java)
        idleUntil { failed.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
    }
}
