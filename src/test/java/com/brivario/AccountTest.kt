/*
 * Drives the login, account-activation, password-recovery and registration screens against the
 * test server and checks both what the user sees and what the server recorded. Each step follows
 * the UI order: fill fields, click, then wait. The waits (awaitToast, awaitStarted, idleUntil) run
 * the main looper until the server's reply has been handled. Secrets the app never shows, such as
 * the activation PIN or a new password, are read from the mails the server logged.
 */
package com.brivario

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import com.brivario.MenuActivities.CardRegistrationActivity
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {

    /**
     * Returns the newest mail of this kind sent to login. If there is none, last throws and the
     * test fails.
     */
    private fun lastMail(login: String, kind: String) = server.mails.last { it.to == login && it.kind == kind }.secret

    @Test
    fun logInOpensMainScreenWithModelAndSessionToken() {
        val login = loginScreen()
        fillLogin(login, "anna.smirnova@gmail.com", "anna12345")
        // Login passes its result to the next screen as the serializable MODEL_OBJECT extra.
        val model = awaitStarted(login).getSerializableExtra(LoginActivity.MODEL_OBJECT) as LoginModel
        assertEquals("anna.smirnova@gmail.com", model.user.login)
        assertTrue(login.isFinishing)
        // The token the repository keeps must be a live server session mapped to this user's id.
        // The push token must also be registered for the user.
        assertEquals(model.user.id, server.state.sessions[Application.payment.getToken()])
        assertEquals(Application.payment.getPushToken(), server.state.user("anna.smirnova@gmail.com")!!.pushToken)
    }

    @Test
    fun logInChecksFieldsBeforeAskingServer() {
        val login = loginScreen()
        // An empty login is reported before the email format is checked. No session exists
        // afterwards, which shows both checks run before any request is sent.
        fillLogin(login, "", "x")
        awaitToast(R.string.toast_enter_login_and_password)
        fillLogin(login, "not-an-email", "x")
        awaitToast(R.string.toast_enter_correct_email)
        assertTrue(server.state.sessions.isEmpty())
    }

    @Test
    fun logInErrorsShowTheirMessagesAndFreeTheButton() {
        val login = loginScreen()
        val button = login.findViewById<View>(R.id.activity_login_login_btn)
        fillLogin(login, "anna.smirnova@gmail.com", "wrong")
        // After a rejected password the login button must be usable again.
        awaitToast(R.string.toast_uncorrect_login_or_password)
        assertTrue(button.isEnabled)
        fillLogin(login, "petr.volkov@gmail.com", "petr12345")
        // For a blocked account the server's own message text is shown, not a string resource.
        awaitToast("Ваш аккаунт заблокирован до 01.01.2099, свяжитесь с техподдержкой")
        // With the server flagged as outdated, login prompts for an app update. The maintenance
        // flag gives the engineering-works message instead.
        server.outdated = true
        fillLogin(login, "anna.smirnova@gmail.com", "anna12345")
        awaitToast(R.string.update_application_on_gp)
        server.outdated = false
        server.maintenance = true
        fillLogin(login, "anna.smirnova@gmail.com", "anna12345")
        awaitToast(R.string.error_engineering_works)
        assertTrue(button.isEnabled)
        assertEquals(View.GONE, login.findViewById<View>(R.id.progress_bar).visibility)
        // With the server stopped, the call fails and the handler gets null. Only the recovery of
        // the button and the progress bar is checked.
        server.stop()
        fillLogin(login, "anna.smirnova@gmail.com", "anna12345")
        idleUntil { button.isEnabled && login.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
    }

    @Test
    fun rememberMeStoresOrClearsTheLoginButNeverThePassword() {
        val first = loginScreen()
        first.findViewById<CheckBox>(R.id.activity_login_remember_data).isChecked = true
        fillLogin(first, "anna.smirnova@gmail.com", "anna12345")
        awaitStarted(first)
        val second = loginScreen()
        assertEquals("anna.smirnova@gmail.com", second.findViewById<EditText>(R.id.activity_login_email).text.toString())
        assertEquals("", second.findViewById<EditText>(R.id.activity_login_password).text.toString())
        assertFalse(Application.payment.sharedPreferences.contains(LoginActivity.REMEMBERED_PASSWORD))
        assertTrue(second.findViewById<CheckBox>(R.id.activity_login_remember_data).isChecked)
        second.findViewById<CheckBox>(R.id.activity_login_remember_data).isChecked = false
        fillLogin(second, "anna.smirnova@gmail.com", "anna12345")
        awaitStarted(second)
        assertEquals("", loginScreen().findViewById<EditText>(R.id.activity_login_email).text.toString())
    }

    @Test
    fun inactiveAccountIsActivatedWithTheMailedPin() {
        val login = loginScreen()
        fillLogin(login, "olga.kuznetsova@gmail.com", "olga12345")
        idleUntil { dialog()?.findViewById<View>(R.id.dialog_activation_code) != null }
        dialog()!!.cancel()
        idleUntil { login.findViewById<View>(R.id.activity_login_login_btn).isEnabled }
        click(login, R.id.activity_login_login_btn)
        idleUntil { dialog()?.findViewById<View>(R.id.dialog_activation_code) != null }
        val activation = dialog()!!
        click(activation, R.id.dialog_activation_code_resend)
        awaitToast(R.string.resend_mail_with_pin)
        // The PIN is read after the resend, so it comes from the latest pin mail.
        val pin = lastMail("olga.kuznetsova@gmail.com", "pin")
        // A wrong code is rejected. The correct one activates the account, after which another
        // login click gets through.
        type(activation, R.id.dialog_activation_code, "000000")
        click(activation, R.id.dialog_activation_code_send)
        awaitToast(R.string.pin_code_uncorrect)
        type(activation, R.id.dialog_activation_code, pin)
        click(activation, R.id.dialog_activation_code_send)
        awaitToast(R.string.account_is_activated)
        click(login, R.id.activity_login_login_btn)
        awaitStarted(login)
    }

    @Test
    fun forgottenPasswordMailsOneThatLogsIn() {
        val login = loginScreen()
        click(login, R.id.activity_login_forgot_password)
        val forgot = dialog()!!
        click(forgot, R.id.dialog_forgot_password_send)
        awaitToast(R.string.toast_enter_email)
        click(login, R.id.activity_login_forgot_password)
        val again = dialog()!!
        type(again, R.id.dialog_forgot_password_edit_email, "bad@")
        click(again, R.id.dialog_forgot_password_send)
        awaitToast(R.string.toast_enter_correct_email)
        click(login, R.id.activity_login_forgot_password)
        val third = dialog()!!
        type(third, R.id.dialog_forgot_password_edit_email, "nobody@gmail.com")
        click(third, R.id.dialog_forgot_password_send)
        awaitToast(R.string.toast_user_with_current_email_not_exist)
        type(third, R.id.dialog_forgot_password_edit_email, "boris.ivanov@gmail.com")
        click(third, R.id.dialog_forgot_password_send)
        awaitToast(R.string.toast_mail_with_new_password_sended_successfull)
        // A successful request closes the dialog, and the mailed password logs in.
        assertFalse(third.isShowing)
        fillLogin(login, "boris.ivanov@gmail.com", lastMail("boris.ivanov@gmail.com", "password"))
        awaitStarted(login)
    }

    /**
     * Fills the registration form with valid values. Each test overrides one parameter to break
     * one field. country is a spinner index, and the default screen is a freshly started
     * CardRegistrationActivity.
     */
    private fun registration(email: String, password: String = "secret1", repeat: String = password, phone: String = "+79161112233",
                             invite: String = "NLT100001", country: Int = 1,
                             screen: CardRegistrationActivity = start(CardRegistrationActivity::class.java)): CardRegistrationActivity {
        type(screen, R.id.activity_card_registration_email, email)
        type(screen, R.id.activity_card_registration_password, password)
        type(screen, R.id.activity_card_registration_password_repeat, repeat)
        type(screen, R.id.activity_card_registration_name, "Иван")
        type(screen, R.id.activity_card_registration_second_name, "Петров")
        type(screen, R.id.activity_card_registration_phone_number, phone)
        type(screen, R.id.activity_card_registration_card_id, invite)
        screen.findViewById<Spinner>(R.id.activity_card_registration_spinner).setSelection(country)
        type(screen, R.id.activity_card_registration_city, "Москва")
        click(screen, R.id.activity_card_registration_register_btn)
        return screen
    }

    @Test
    fun registeredUserGetsThePinActivatesAndLogsIn() {
        val login = loginScreen()
        click(login, R.id.activity_login_registration)
        // next checks that login started CardRegistrationActivity and builds that screen from the
        // recorded intent.
        val screen = registration("new.user@gmail.com", invite = "NLT100002", screen = next(login, CardRegistrationActivity::class.java))
        idleUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Robolectric does not return the finished screen's result by itself, so RESULT_OK is fed
        // back to login, which then shows the PIN notice.
        shadowOf(login).receiveResult(Intent(login, CardRegistrationActivity::class.java), Activity.RESULT_OK, null)
        awaitToast(R.string.toast_send_pin_on_mail)
        val user = server.state.user("new.user@gmail.com")!!
        // The server stores the chosen country and the typed city joined by a comma and a space.
        assertEquals("Россия, Москва", user.country)
        // The server links this invite code to user id 2 as the inviter.
        assertEquals(2L, user.inviterId)

        fillLogin(login, "new.user@gmail.com", "secret1")
        idleUntil { dialog()?.findViewById<View>(R.id.dialog_activation_code) != null }
        type(dialog()!!, R.id.dialog_activation_code, lastMail("new.user@gmail.com", "pin"))
        click(dialog()!!, R.id.dialog_activation_code_send)
        awaitToast(R.string.account_is_activated)
        click(login, R.id.activity_login_login_btn)
        awaitStarted(login)
    }

    @Test
    fun registrationChecksFieldsInOrderAndShowsServerErrors() {
        registration("someone@mail.ru")
        awaitToast(R.string.toast_please_enter_gmail)
        registration("someone@gmail.com.ru")
        awaitToast(R.string.toast_please_enter_gmail)
        registration("someone@gmail.com", password = "12345")
        awaitToast(R.string.toast_password_need_more_than_4_symbols)
        registration("someone@gmail.com", repeat = "other12")
        awaitToast(R.string.toast_different_password)
        registration("someone@gmail.com", phone = "телефон")
        awaitToast(R.string.toast_enter_correct_phone)
        registration("someone@gmail.com", country = 0)
        awaitToast(R.string.choose_country)
        // Server-side rejections follow: an existing email, an unknown invite and maintenance.
        // None of them leaves a user on the server.
        registration("boris.ivanov@gmail.com")
        awaitToast(R.string.toast_user_with_current_email_already_exist)
        registration("someone@gmail.com", invite = "NLT999999")
        awaitToast(R.string.toast_entered_invite_code_uncorrect)
        server.maintenance = true
        registration("someone@gmail.com")
        awaitToast(R.string.error_engineering_works)
        assertNull(server.state.user("someone@gmail.com"))
    }

    @Test
    fun phoneIsFormattedWhileTyped() {
        val screen = start(CardRegistrationActivity::class.java)
        type(screen, R.id.activity_card_registration_phone_number, "2025550123")
        // After ten digits are typed, the field must hold no dash.
        assertFalse(screen.findViewById<EditText>(R.id.activity_card_registration_phone_number).text.contains("-"))
    }

    @Test
    fun scannedInviteIdFillsTheFieldAndCancelLeavesIt() {
        val screen = start(CardRegistrationActivity::class.java)
        click(screen, R.id.activity_card_registration_qr)
        val scan = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scan.intent.component!!.className)
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "NLT100001"))
        val field = screen.findViewById<EditText>(R.id.activity_card_registration_card_id)
        assertEquals("NLT100001", field.text.toString())
        click(screen, R.id.activity_card_registration_qr)
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("NLT100001", field.text.toString())
    }

    @Test
    fun supportAndNoInviteLinksOpenTheirPages() {
        val login = loginScreen()
        click(login, R.id.activity_login_support)
        val support = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, support.action)
        assertEquals(Uri.parse(app.getString(R.string.contact_11)), support.data)
        val screen = start(CardRegistrationActivity::class.java)
        click(screen, R.id.activity_card_registration_no_nlt)
        assertEquals(Uri.parse("http://" + app.getString(R.string.contact_1)), shadowOf(screen).nextStartedActivity.data)
        val menu = logIn("anna.smirnova@gmail.com", "anna12345")
        click(menu, R.id.activity_menu_support)
        assertEquals(Uri.parse(app.getString(R.string.contact_11)), awaitStarted(menu).data)
    }
}
