/*
 * Drives the personal-data and verification screens in Robolectric against the stub server,
 * checking both what the user sees (toasts, dialogs, view visibility) and what the server stored.
 * Each change on the personal-data screen is followed by a PIN dialog, which confirmWithPin
 * answers from the mail the server recorded. Verification photos come from takePhoto, which plays
 * the camera app by writing a JPEG where the capture intent points. A screen's result reaches the
 * menu only when a test hands it over with receiveResult, after which the menu's loginModel shows
 * the new values. Server users are looked up by id, so each test relies on the seeded login having
 * that id.
 */
package com.brivario

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brivario.MenuActivities.PersonalDataActivity
import com.brivario.MenuActivities.VerificationActivity
import com.brivario.Utils.UriHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

class ProfileTest : AppTest() {

    /**
     * Opens the personal-data screen from the menu card and returns the activity the menu started,
     * so callers work on the instance the app launched.
     */
    private fun personalData(menu: MenuActivity): PersonalDataActivity {
        click(menu, R.id.activity_menu_card_personal_data)
        return next(menu, PersonalDataActivity::class.java)
    }

    /**
     * Answers the confirmation dialog twice. The first answer is a code expected to be wrong, and
     * the second is the PIN mailed to login, so both the rejection toast and the success toast are
     * checked. It assumes the mailed PIN is never 000000.
     */
    private fun confirmWithPin(login: String, success: Int) {
        // The dialog need not exist right after the triggering click, so this polls until its code
        // field can be found instead of reading dialog() once.
        idleUntil { dialog()?.findViewById<View>(R.id.dialog_confirm_code) != null }
        val confirm = dialog()!!
        type(confirm, R.id.dialog_confirm_code, "000000")
        click(confirm, R.id.dialog_confirm_code_send)
        awaitToast(R.string.pin_code_uncorrect)
        // Takes the newest pin mail for this login, because earlier mails in the same test may
        // hold PINs from previous changes and the server keeps only the PIN last mailed.
        type(confirm, R.id.dialog_confirm_code, server.mails.last { it.to == login && it.kind == "pin" }.secret)
        click(confirm, R.id.dialog_confirm_code_send)
        awaitToast(success)
        // A confirmed change closes the dialog, while the wrong code above left it open for the
        // retry.
        assertFalse(confirm.isShowing)
    }

    /**
     * Fills the three password fields and submits. repeat defaults to new, so only the mismatch
     * case passes it.
     */
    private fun password(screen: PersonalDataActivity, old: String, new: String, repeat: String = new) {
        type(screen, R.id.dialog_personal_data_password, old)
        type(screen, R.id.dialog_personal_data_password_new, new)
        type(screen, R.id.dialog_personal_data_password_repeat, repeat)
        click(screen, R.id.dialog_personal_data_change_password)
    }

    @Test
    fun passwordChangeIsConfirmedWithTheMailedPin() {
        val screen = personalData(logIn("anna.smirnova@gmail.com", "anna12345"))
        // The name field is already filled from the logged-in user's data before any edit.
        assertEquals("Анна Смирнова", screen.findViewById<TextView>(R.id.activity_personal_data_name).text)
        password(screen, "anna12345", "newpass1")
        confirmWithPin("anna.smirnova@gmail.com", R.string.toast_password_change_success)
        // User 1 is the account logged in above, and the new password is stored on the server only
        // after the PIN is confirmed.
        assertEquals("newpass1", server.state.user(1)!!.password)
        // A successful change empties the old-password field.
        assertEquals("", screen.findViewById<EditText>(R.id.dialog_personal_data_password).text.toString())
    }

    @Test
    fun passwordRulesAndWrongOldPassword() {
        // Each attempt waits for its own toast before the next one, so a toast from one case
        // cannot be taken for the next case's.
        val screen = personalData(logIn("anna.smirnova@gmail.com", "anna12345"))
        // An empty old password is refused with the fill-in-the-fields toast.
        password(screen, "", "newpass1")
        awaitToast(R.string.toast_enter_password_fields)
        password(screen, "anna12345", "newpass1", "newpass2")
        awaitToast(R.string.toast_different_password)
        // short has five characters and is still refused, so five characters are below the minimum
        // the screen accepts.
        password(screen, "anna12345", "short")
        awaitToast(R.string.toast_password_need_more_than_4_symbols)
        // A well-formed request with a wrong old password gets its own toast.
        password(screen, "wrong", "newpass1")
        awaitToast(R.string.toast_old_password_uncorrect)
        // None of the refused attempts changed the stored password.
        assertEquals("anna12345", server.state.user(1)!!.password)
    }

    @Test
    fun newPhoneAndCodesGoBackToTheMainScreen() {
        val menu = logIn("boris.ivanov@gmail.com", "boris12345")
        val screen = personalData(menu)
        // A phone made of letters is refused with a toast.
        type(screen, R.id.dialog_personal_data_phone, "abc")
        click(screen, R.id.dialog_personal_data_change_phone)
        awaitToast(R.string.toast_enter_correct_phone)
        type(screen, R.id.dialog_personal_data_phone, "+79990001122")
        click(screen, R.id.dialog_personal_data_change_phone)
        confirmWithPin("boris.ivanov@gmail.com", R.string.toast_phone_change_success)
        // The field's own text is compared instead of the typed literal, because the screen may
        // reformat what it shows, and whatever it shows must be what the server stored.
        val phone = screen.findViewById<EditText>(R.id.dialog_personal_data_phone).text.toString()
        assertEquals(phone, server.state.user(2)!!.phone)
        type(screen, R.id.dialog_personal_data_cash, "111122223333")
        click(screen, R.id.dialog_personal_data_change_cash)
        confirmWithPin("boris.ivanov@gmail.com", R.string.toast_cash_number_change_success)
        // The 12 typed digits are stored with a U in front, so 111122223333 becomes U111122223333.
        assertEquals("U111122223333", server.state.user(2)!!.advCode)
        type(screen, R.id.dialog_personal_data_cash_pm, "7654321")
        // The second wallet field goes through the same PIN confirmation and success toast as the
        // first.
        click(screen, R.id.dialog_personal_data_change_cash_pm)
        confirmWithPin("boris.ivanov@gmail.com", R.string.toast_cash_number_change_success)
        // The same prefix rule applies to the shorter code: 7654321 is stored as U7654321.
        assertEquals("U7654321", server.state.user(2)!!.pmCode)
        screen.finish()
        // Robolectric does not route a finished activity's result back on its own, so the screen's
        // result code and intent are handed to the menu by hand.
        shadowOf(menu).receiveResult(Intent(menu, PersonalDataActivity::class.java), shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertEquals(phone, menu.loginModel!!.user.phone)
        assertEquals("111122223333", menu.loginModel!!.user.advCode)
        // The menu keeps both codes without the U prefix that the server stores.
        assertEquals("7654321", menu.loginModel!!.user.pmCode)
        // With the phone and both codes set, the menu shows the third instruction step as a toast.
        awaitToast(R.string.instruction_step_3)
    }

    @Test
    fun advCodeIsGroupedAsTypedAndCodeLengthsAreChecked() {
        // Started directly with a UCODE extra instead of from the menu. U123456789012 loses its U,
        // and its 12 digits show grouped in fours as 1234 5678 9012.
        val screen = start(PersonalDataActivity::class.java, Intent(app, PersonalDataActivity::class.java).putExtra("UCODE", "U123456789012"))
        val cash = screen.findViewById<EditText>(R.id.dialog_personal_data_cash)
        assertEquals("1234 5678 9012", cash.text.toString())
        cash.setText("")
        "12345".forEach { cash.append(it.toString()) }
        assertEquals("1234 5", cash.text.toString())
        // Five digits are fewer than the 12 the code needs, which gives the length toast.
        click(screen, R.id.dialog_personal_data_change_cash)
        awaitToast(R.string.toast_cash_need_12_symbols)
        // An empty field gets a different toast than a short one.
        cash.setText("")
        click(screen, R.id.dialog_personal_data_change_cash)
        awaitToast(R.string.toast_enter_cash)
        // Nine digits are refused for the second code, while seven were accepted in the test
        // above.
        type(screen, R.id.dialog_personal_data_cash_pm, "123456789")
        click(screen, R.id.dialog_personal_data_change_cash_pm)
        awaitToast(R.string.toast_cash_need_correct)
    }

    /**
     * Logs in as the user whose server record the verification tests read as user 4, and returns
     * the verification screen the menu starts.
     */
    private fun verification(): VerificationActivity {
        val menu = logIn("ivan.sidorov@gmail.com", "ivan12345")
        click(menu, R.id.activity_menu_verification)
        return next(menu, VerificationActivity::class.java)
    }

    /** Plays the camera: it writes the photo where the MediaStore row says, then answers [to]. */
    private fun takePhoto(screen: VerificationActivity, button: Int, to: () -> VerificationActivity = { screen }) {
        click(screen, button)
        // The capture intent is only recorded, not run, so the test must produce the photo itself.
        val capture = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val uri = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // EXTRA_OUTPUT is a content URI, and its DATA column gives the file path where the app
        // expects the camera to write.
        val path = screen.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
        // A 40 by 30 JPEG at quality 90 gives the app a real image to decode and upload. The
        // parent directories are created first because they may not exist yet.
        File(path).apply { parentFile!!.mkdirs() }.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result carries no data because the photo is already at EXTRA_OUTPUT.
        shadowOf(to()).receiveResult(capture.intent, Activity.RESULT_OK, null)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun bothPhotosAndSkypeAreSentAndTheMainScreenKeepsTheFlags() {
        // Granting camera and storage permissions up front keeps the permission request out of
        // this flow.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val menu = logIn("ivan.sidorov@gmail.com", "ivan12345")
        click(menu, R.id.activity_menu_verification)
        val screen = next(menu, VerificationActivity::class.java)
        takePhoto(screen, R.id.verification_step_1_camera)
        // The step-1 image becomes visible only once the first photo is processed, so the next
        // step waits for it.
        idleUntil { screen.findViewById<View>(R.id.verification_step_1_image).visibility == View.VISIBLE }
        click(screen, R.id.verification_step_1_next)
        takePhoto(screen, R.id.verification_step_2_camera)
        // The server sets isPhotoSend only after the second photo arrives, so the test waits for
        // that flag before moving on.
        idleUntil { server.state.user(4)!!.isPhotoSend == 1 }
        click(screen, R.id.verification_step_2_next)
        // The Skype dialog is checked three times: with an empty address, with a mismatched pair,
        // and with a matching pair, and each case has its own toast.
        click(screen, R.id.verification_step_3_skype)
        val skype = dialog()!!
        click(skype, R.id.dialog_send_skype_send)
        awaitToast(R.string.enter_skype_address)
        type(skype, R.id.dialog_send_skype_login, "ivan.skype")
        type(skype, R.id.dialog_send_skype_login_confirm, "ivan.skype2")
        click(skype, R.id.dialog_send_skype_send)
        awaitToast(R.string.addresses_do_not_match)
        type(skype, R.id.dialog_send_skype_login_confirm, "ivan.skype")
        click(skype, R.id.dialog_send_skype_send)
        awaitToast(R.string.skype_sent_successfull)
        assertEquals(1, server.state.user(4)!!.isSkypeSend)
        // After sending, step 3 switches its text to the Skype message.
        assertEquals(app.getString(R.string.verification_third_step_skype), screen.findViewById<TextView>(R.id.verification_step_3_text_third_step).text)
        val result = shadowOf(screen).resultIntent
        // The screen's result reports both photo and Skype as sent, using boolean extras.
        assertTrue(result.getBooleanExtra(VerificationActivity.IS_PHOTO_SEND, false) && result.getBooleanExtra(VerificationActivity.IS_SKYPE_SEND, false))
        shadowOf(menu).receiveResult(Intent(menu, VerificationActivity::class.java), Activity.RESULT_OK, result)
        // The menu turns the boolean extras into the 1 flags of its user model.
        assertEquals(1, menu.loginModel!!.user.isPhotoSend)
        assertEquals(1, menu.loginModel!!.user.isSkypeSend)
        // The help button opens the info dialog with the verification rules.
        click(screen, R.id.activity_verification_data_help)
        assertEquals(app.getString(R.string.verification_rules), dialog()!!.findViewById<TextView>(R.id.dialog_text_info_text).text)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun failedUploadsAndMissingImagesHideTheProgress() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val screen = verification()
        val progress = screen.findViewById<View>(R.id.progress_bar)
        // With the server in maintenance the upload fails, yet the progress bar must still be
        // hidden and the image must stay gone.
        server.maintenance = true
        takePhoto(screen, R.id.verification_step_1_camera)
        idleUntil { progress.visibility == View.GONE }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.verification_step_1_image).visibility)
        // A media row that does not exist yields a file that does not exist rather than an
        // exception, and a missing file decodes to null.
        assertFalse(UriHelper.getImageFileFromUri(app, Uri.parse("content://media/external/images/media/999")).exists())
        assertNull(UriHelper.convertFileToBitmap(File(app.cacheDir, "none.jpg").path))
        // With the server stopped, the request fails at the connection, a second failure path that
        // must also hide the progress bar.
        server.stop()
        takePhoto(screen, R.id.verification_step_2_camera)
        idleUntil { progress.visibility == View.GONE }
        // Neither failed attempt left a photo on the server.
        assertEquals(0, server.state.user(4)!!.photos.size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoTakenWhileTheScreenIsRecreatedIsStillSent() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val menu = logIn("ivan.sidorov@gmail.com", "ivan12345")
        click(menu, R.id.activity_menu_verification)
        // The activity is built from the intent the menu started, so the test holds its controller
        // and can recreate it.
        val controller = Robolectric.buildActivity(VerificationActivity::class.java, shadowOf(menu).nextStartedActivity).setup()
        // The camera result goes to the recreated instance. That result carries no data, so the
        // new instance must still know where the photo was written.
        takePhoto(controller.get(), R.id.verification_step_1_camera) { controller.recreate().get() }
        idleUntil { controller.get().findViewById<View>(R.id.verification_step_1_image).visibility == View.VISIBLE }
        // Uploads are keyed by image number, which is 1 for the first step.
        assertTrue(server.state.user(4)!!.photos.containsKey("1"))
    }

    @Test
    fun verifiedUsersGetTheToastInstead() {
        val menu = logIn("anna.smirnova@gmail.com", "anna12345")
        click(menu, R.id.activity_menu_verification)
        // A verified account gets a toast instead of the verification screen, and no activity is
        // started.
        awaitToast(R.string.account_is_verify)
        assertEquals(null, shadowOf(menu).nextStartedActivity)
    }

    @Test
    fun deniedCameraPermissionShowsToastOrSettings() {
        val screen = verification()
        click(screen, R.id.verification_step_1_camera)
        // The click asks for the camera permission with the screen's own request code.
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(VerificationActivity.REQUEST_PERMISSIONS_CAMERA, asked.requestCode)
        // -1 is PackageManager.PERMISSION_DENIED, so every requested permission comes back denied.
        val denied = IntArray(asked.requestedPermissions.size) { -1 }
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
        // When the permission is denied and no rationale is due, the screen offers the app's
        // settings page.
        val settings = dialog() as AlertDialog
        assertEquals(app.getString(R.string.permission_description_deny_global), settings.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Idling the main looper after the click runs anything the click posted before the started
        // activity is read.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).nextStartedActivity.action)

        // With a rationale due, the next click shows the explanation dialog first.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        click(screen, R.id.verification_step_1_camera)
        val rationale = dialog() as AlertDialog
        assertEquals(app.getString(R.string.permission_description_global), rationale.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming the rationale requests the permission again, and denying that request gives
        // the denial toast.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
        assertEquals("Разрешение отклонено", ShadowToast.getTextOfLatestToast())
        // No photo was taken, so nothing reached the server.
        assertEquals(0, server.state.user(4)!!.photos.size)
    }
}
