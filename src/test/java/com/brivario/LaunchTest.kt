/*
 * Checks how the login screen starts. After a normal launch it shows a logo first and switches to
 * the login form after a delay, while a logout intent opens the form at once.
 */
package com.brivario

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private fun form(activity: LoginActivity) = activity.findViewById<View>(R.id.activity_login_authorization_container)

    @Test
    fun launcherShowsLogoThenLoginForm() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The package's launcher intent is used, so the activity starts as a normal launch would,
        // without the logout flag.
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertEquals(View.GONE, form(activity).visibility)
        // The clock is advanced in two steps. At 500 ms the logo is showing, and by 2000 ms in
        // total the form has replaced it.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.activity_login_logo).visibility)
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, form(activity).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.activity_login_logo).visibility)
    }

    @Test
    fun logoutShowsFormAtOnce() {
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java).putExtra(LoginActivity.IS_LOGOUT, true)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, form(activity).visibility)
    }
}
