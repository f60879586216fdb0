package com.brivario

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

/** Runs the app against a fresh in-process backend stand-in for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        BaseActivity.isForeground = false
        server = StubServer().start()
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper, where Retrofit hands its replies, until [done] holds. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The app's toast() is an OK dialog; waits until it shows [text]. */
    fun awaitToast(text: String) = idleUntil { dialog()?.findViewById<TextView>(R.id.dialog_ok_text)?.text?.toString() == text }

    fun awaitToast(id: Int) = awaitToast(app.getString(id))

    fun type(root: Activity, id: Int, text: String) = root.findViewById<EditText>(id).setText(text)

    fun type(root: Dialog, id: Int, text: String) = root.findViewById<EditText>(id).setText(text)

    fun click(root: Activity, id: Int) = root.findViewById<View>(id).performClick()

    fun click(root: Dialog, id: Int) = root.findViewById<View>(id).performClick()

    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T = Robolectric.buildActivity(type, intent).setup().get()

    fun loginScreen(): LoginActivity = start(LoginActivity::class.java, Intent(app, LoginActivity::class.java).putExtra(LoginActivity.IS_LOGOUT, true))

    fun fillLogin(activity: LoginActivity, login: String, password: String) {
        type(activity, R.id.activity_login_email, login)
        type(activity, R.id.activity_login_password, password)
        click(activity, R.id.activity_login_login_btn)
    }

    /** Waits for the next activity the app starts and takes it off the list. */
    fun awaitStarted(from: Activity): Intent {
        var intent: Intent? = null
        idleUntil { intent = shadowOf(from).nextStartedActivity; intent != null }
        return intent!!
    }

    /** Logs in on the login screen and opens the main screen it starts. */
    fun logIn(login: String, password: String): MenuActivity {
        val activity = loginScreen()
        shadowOf(activity).clearNextStartedActivities()
        fillLogin(activity, login, password)
        return start(MenuActivity::class.java, awaitStarted(activity))
    }

    /** The list's row at [position], scrolled to and laid out. */
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The activity [from] started last, built and set up. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == type.name) { "started $intent" }
        return start(type, intent)
    }
}
