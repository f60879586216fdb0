package com.brivario

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import com.facebook.CallbackManager
import com.google.firebase.iid.FirebaseInstanceId
import com.brivario.MenuActivities.CardRegistrationActivity
import com.brivario.Utils.DialogHelper
import com.brivario.Utils.startActivityWithClearBackStack
import com.brivario.Utils.toast

/**
 * Login screen that checks the email and password form locally and sends them through
 * Application.payment.login. On success it stores or clears the remembered login and opens
 * MenuActivity with the returned model. On failure it maps the error string to a toast or an
 * activation dialog, or just hides the progress bar.
 */
class LoginActivity : BaseActivity() {

    private var fbCallbackManager: CallbackManager? = null
    /**
     * Set from the IS_LOGOUT extra before initView runs; when true the logo intro is skipped and
     * the form fades in at once.
     */
    private var isLogout = false

    /**
     * Every tap on this button disables it, and each handled outcome enables it again, so a second
     * login cannot start while a request is pending.
     */
    private lateinit var loginBtn: ViewGroup
    private lateinit var rememberData: CheckBox

    private var fbBtn: ViewGroup? = null
    private var progress: ViewGroup? = null
    private var logo: ImageView? = null
    private var login: EditText? = null
    private var password: EditText? = null
    private var authorizationContainer: ViewGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // The push token is stored before any click so the login request below can read it back
        // with getPushToken.
        Application.payment.setPushToken(FirebaseInstanceId.getInstance().token)

        // A finish() call inside checkLaunch does not return from onCreate, so the views below are
        // still looked up and wired even for an instance that is closing.
        checkLaunch()

        fbBtn = findViewById(R.id.activity_login_fb_btn)
        progress = findViewById(R.id.progress_bar)
        logo = findViewById(R.id.activity_login_logo)
        login = findViewById(R.id.activity_login_email)
        password = findViewById(R.id.activity_login_password)
        authorizationContainer = findViewById(R.id.activity_login_authorization_container)
        rememberData = findViewById(R.id.activity_login_remember_data)

        // This must come before initView, which branches on isLogout to pick between the animated
        // intro and the direct fade-in.
        if (intent.getBooleanExtra(IS_LOGOUT, false)) isLogout = true
        initView()

        loginBtn = findViewById(R.id.activity_login_login_btn)
        loginBtn.setOnClickListener {
            loginBtn.isEnabled = false
            // Both fields are trimmed before every check and use, so whitespace-only input counts
            // as empty, and the trimmed strings are what the server and the remembered login
            // receive.
            if (login!!.text.toString().trim().isNotEmpty() && password!!.text.toString().trim().isNotEmpty()) {
                // The trimmed login must fully match the platform EMAIL_ADDRESS pattern before any
                // request is sent.
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(login!!.text.toString().trim()).matches()) {
                    progress!!.visibility = View.VISIBLE
                    // The callback gets a success flag, the model to hand on to the menu, and an
                    // error string that the branches below compare against the known error
                    // constants.
                    Application.payment.login(login!!.text.toString().trim(), password!!.text.toString().trim(), Application.payment.getPushToken()) { success, loginModel, error ->
                        if (success) {
                            // Only the login is kept when the box is checked; REMEMBERED_PASSWORD
                            // is removed in both branches.
                            if (rememberData.isChecked) {
                                Application.payment.sharedPreferences.edit().apply {
                                    putString(REMEMBERED_LOGIN, login!!.text.toString().trim())
                                    remove(REMEMBERED_PASSWORD)
                                    apply()
                                }
                            } else {
                                Application.payment.sharedPreferences.edit().apply {
                                    remove(REMEMBERED_LOGIN)
                                    remove(REMEMBERED_PASSWORD)
                                    apply()
                                }
                            }
                            // The menu starts with the back stack cleared, so Back from the menu
                            // does not return to this screen, and loginModel travels under
                            // MODEL_OBJECT.
                            startActivityWithClearBackStack(this, Intent(this, MenuActivity::class.java).putExtra(MODEL_OBJECT, loginModel))
                            loginBtn.isEnabled = true
                        }
                        else if (error == ERROR_LOGIN_PASSWORD_INCORRECT) {
                            toast(this, getString(R.string.toast_uncorrect_login_or_password))
                            progress!!.visibility = View.GONE
                            loginBtn.isEnabled = true
                        } else if (error != null && error.split("&").first() == ERROR_ACCOUNT_IS_BLOCKED) {
                            progress!!.visibility = View.GONE
                            if (error.split("&").last() != "") {
                                toast(this, "Ваш аккаунт заблокирован до ${error.split("&").last()}, свяжитесь с техподдержкой")
                                loginBtn.isEnabled = true
                            }
                        } else if (error == ERROR_ACCOUNT_IS_NOT_ACTIVATE) {
                            progress!!.visibility = View.GONE
                            // The activation dialog reuses the login and password still in the
                            // form fields, so both requests inside it go out with the same
                            // credentials as the failed login.
                            val dialog = DialogHelper.customShowDialog(this, R.layout.dialog_activation, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            dialog.findViewById<View>(R.id.dialog_activation_code_send).setOnClickListener {
                                // The PIN typed in the dialog is trimmed and sent with the
                                // credentials; a success closes the dialog, and a wrong PIN only
                                // shows a toast and leaves the dialog open.
                                Application.payment.activation(login!!.text.toString().trim(), password!!.text.toString().trim(), dialog.findViewById<EditText>(R.id.dialog_activation_code).text.toString().trim()) { successActivation, errorActivation ->
                                    if (successActivation) {
                                        dialog.dismiss()
                                        toast(this, getString(R.string.account_is_activated))
                                        loginBtn.isEnabled = true
                                    } else if (errorActivation == ERROR_PIN_IS_NOT_CORRECT) {
                                        toast(this, getString(R.string.pin_code_uncorrect))
                                        loginBtn.isEnabled = true
                                    }
                                }
                            }
                            dialog.findViewById<View>(R.id.dialog_activation_code_resend).setOnClickListener {
                                // Resending the code closes the dialog only on success; a failure
                                // leaves the dialog open with no message.
                                Application.payment.resendCode(login!!.text.toString().trim(), password!!.text.toString().trim()) { successResend, _ ->
                                    if (successResend) {
                                        dialog.dismiss()
                                        toast(this, getString(R.string.resend_mail_with_pin))
                                        loginBtn.isEnabled = true
                                    }
                                }
                            }
                            // Closing the dialog by any route, including the dismiss calls after
                            // success, enables the login button again.
                            dialog.setOnDismissListener { loginBtn.isEnabled = true }
                            dialog.show()
                        } else if (error == ERROR_OUTDATED_VERSION) {
                            progress!!.visibility = View.GONE
                            toast(this, getString(R.string.update_application_on_gp))
                            loginBtn.isEnabled = true
                        } else if (error == ERROR_ENGINEERING_WORKS) {
                            toast(this, getString(R.string.error_engineering_works))
                            progress!!.visibility = View.GONE
                            loginBtn.isEnabled = true
                        } else {
                            progress!!.visibility = View.GONE
                            loginBtn.isEnabled = true
                        }
                    }
                } else {
                    toast(this, getString(R.string.toast_enter_correct_email))
                    loginBtn.isEnabled = true
                }
            } else {
                toast(this, getString(R.string.toast_enter_login_and_password))
                loginBtn.isEnabled = true
            }
        }

        findViewById<View>(R.id.activity_login_registration).setOnClickListener {
            // The registration screen's result comes back to onActivityResult under the
            // REGISTRATION request code.
            startActivityForResult(Intent(this, CardRegistrationActivity::class.java), REGISTRATION)
        }

        findViewById<View>(R.id.activity_login_forgot_password).setOnClickListener {
            // The reset dialog repeats the login form's empty and email-pattern checks on its own
            // field. Only a successful reset closes it; errors other than ERROR_LOGIN_NOT_EXIST
            // leave it open with no message.
            val dialog = DialogHelper.customShowDialog(this, R.layout.dialog_forgot_password, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val email = dialog.findViewById<EditText>(R.id.dialog_forgot_password_edit_email)
            dialog.findViewById<View>(R.id.dialog_forgot_password_send).setOnClickListener {
                if (email.text.toString().trim().isEmpty()) {
                    toast(this, getString(R.string.toast_enter_email))
                } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email.text.toString().trim()).matches()) {
                    toast(this, getString(R.string.toast_enter_correct_email))
                }
                else {
                    Application.payment.resetPassword(email.text.toString().trim()) { success, error ->
                        if (success) {
                            toast(this, getString(R.string.toast_mail_with_new_password_sended_successfull))
                            dialog.dismiss()
                        } else if (error == ERROR_LOGIN_NOT_EXIST) {
                            toast(this, dialog.context.getString(R.string.toast_user_with_current_email_not_exist))
                        }
                    }
                }
            }
            dialog.show()
        }

        findViewById<View>(R.id.activity_login_support).setOnClickListener {
            // The support target is whatever URI the contact_11 string resource holds, opened by
            // any app that handles ACTION_VIEW for it.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.contact_11))))
        }

        // The default of "" makes getString non-null here. A non-empty remembered login checks the
        // box and fills both fields, and the password field gets whatever is stored under
        // REMEMBERED_PASSWORD, or "" if nothing is.
        if (Application.payment.sharedPreferences.getString(REMEMBERED_LOGIN, "")!!.isNotEmpty()) {
            rememberData.isChecked = true
            login!!.setText(Application.payment.sharedPreferences.getString(REMEMBERED_LOGIN, ""))
            password!!.setText(Application.payment.sharedPreferences.getString(REMEMBERED_PASSWORD, ""))
        }
    }

    /**
     * The intro timeline runs as follows. After 400 ms the logo fades in over 500 ms. At 1900 ms
     * the logo is hidden and the form starts fading in after a 400 ms offset, so the form is fully
     * visible at about 2700 ms. After a logout the form fades in from 400 ms to 800 ms.
     */
    private fun initView() {
        if (!isLogout) {
            // The Handler posts to the main thread's looper, so the view changes inside both
            // delayed blocks run on the UI thread.
            Handler().postDelayed({
                // Show Logo animation
                logo!!.visibility = View.VISIBLE
                logo!!.startAnimation(AlphaAnimation(0.0f, 1.0f).apply { duration = 500 }.apply { start() })
                Handler().postDelayed({
                    // Hide Logo animation
                    logo!!.visibility = View.GONE
                    logo!!.startAnimation(AlphaAnimation(1.0f, 0.0f).apply { duration = 400 }.apply { start() })
                    // Show Authorization animation
                    authorizationContainer!!.visibility = View.VISIBLE
                    authorizationContainer!!.startAnimation(AlphaAnimation(0.0f, 1.0f).apply { startOffset = 400 }.apply { duration = 400 }.apply { start() })
                }, 1500)
            }, 400)
        } else {
            authorizationContainer!!.visibility = View.VISIBLE
            authorizationContainer!!.startAnimation(AlphaAnimation(0.0f, 1.0f).apply { startOffset = 400 }.apply { duration = 400 }.apply { start() })
        }
    }

    // Closes an extra instance started from the launcher on top of an existing task
    private fun checkLaunch() {
        // All three intent checks must hold, so an instance that is the task root, or one opened
        // by an intent without the launcher category or the MAIN action, is never finished here.
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action != null && intent.action == Intent.ACTION_MAIN) {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only REGISTRATION is handled; other request codes and a registration that does not
        // return RESULT_OK do nothing.
        when (requestCode) {
            REGISTRATION -> {
                if (resultCode == Activity.RESULT_OK) {
                    toast(this, getString(R.string.toast_send_pin_on_mail))
                }
            }
        }
    }

    companion object {
        /**
         * MODEL_OBJECT is the extra key that carries the login result to MenuActivity, and
         * IS_LOGOUT is the extra this screen reads to skip its intro.
         */
        const val MODEL_OBJECT = "MODEL_OBJECT"
        const val IS_LOGOUT = "IS_LOGOUT"
        /**
         * Both REMEMBERED_ keys index Application.payment.sharedPreferences, which this screen
         * writes after a successful login and reads at startup.
         */
        const val REMEMBERED_LOGIN = "REMEMBERED_LOGIN"
        const val REMEMBERED_PASSWORD = "REMEMBERED_PASSWORD"
        const val REGISTRATION = 0
    }
}
