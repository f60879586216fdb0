/*
 * Drives the push-handling services and the push dialog through Robolectric. push() starts the
 * messaging service with a messaging-event intent, as the push SDK does, and returns the
 * notification it posted. frontTask sets the running task that decides whether the app counts as
 * in front and where a notification leads. Toggles on SettingsActivity change the next
 * notification. The token service is checked for storing the token locally and on the server, and
 * the recents service for starting with the app and stopping when its task is removed.
 */
package com.brivario

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.brivario.MenuActivities.NewsActivity
import com.brivario.MenuActivities.SettingsActivity
import com.brivario.Services.MyFcmListenerService
import com.brivario.Services.MyInstanceIDListenerService
import com.brivario.Services.OnClearFromRecentService
import com.brivario.Utils.DialogActivity
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {

    /**
     * Replaces the running task list with one task whose top activity is the given component, so
     * the app sees that screen as the one in front.
     */
    private fun frontTask(packageName: String, activity: String) {
        val task = ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(packageName, activity) }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(task))
    }

    /** Delivers a push as the SDK does: the messaging event intent with the data as extras. */
    private fun push(vararg data: Pair<String, String>): Notification? {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT")
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        Robolectric.buildService(MyFcmListenerService::class.java, intent).create().startCommand(0, 1)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only the last notification is returned, and all are cancelled so the next push() cannot
        // return this one. It returns null when nothing was posted.
        return shadowOf(manager).allNotifications.lastOrNull().also { manager.cancelAll() }
    }

    /**
     * Gives the class name of the activity the notification opens, or null when the notification
     * has no content intent.
     */
    private fun target(notification: Notification?) = notification!!.contentIntent?.let { shadowOf(it).savedIntent.component!!.className }

    @Test
    fun pushOpensTheDialogAndPostsANotification() {
        // With the launcher in front, the app is in the background.
        frontTask("com.android.launcher", "com.android.launcher.Home")
        val notification = push("title" to "Заявка", "body" to "Оплата открыта")
        // The service starts the dialog activity itself, and the test then launches it with that
        // intent.
        val dialog = shadowOf(app).nextStartedActivity
        assertEquals(DialogActivity::class.java.name, dialog.component!!.className)
        val screen = start(DialogActivity::class.java, dialog)
        assertEquals("Заявка", screen.findViewById<TextView>(R.id.activity_dialog_title).text)
        assertEquals("Оплата открыта", screen.findViewById<TextView>(R.id.activity_dialog_body).text)
        assertEquals("Заявка", shadowOf(notification).contentTitle)
        assertEquals("Оплата открыта", shadowOf(notification).contentText)
        // From the background, a notification opens LoginActivity.
        assertEquals(LoginActivity::class.java.name, target(notification))
        assertNotNull(notification!!.sound)
        // Sound and a three-entry vibration pattern are on by default.
        assertEquals(3, notification.vibrate.size)
        click(screen, R.id.activity_dialog_btn_ok)
        // OK opens the login screen and closes the dialog.
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun notificationTargetDependsOnTheFrontScreen() {
        frontTask("com.brivario", "com.brivario.MenuActivity")
        // With the menu in front, a push naming the news screen opens NewsActivity, while a push
        // naming no screen gets no content intent.
        assertEquals(NewsActivity::class.java.name, target(push("title" to "t", "body" to "b", "screen" to "news")))
        assertNull(target(push("title" to "t", "body" to "b")))
        frontTask("com.brivario", "com.brivario.LoginActivity")
        // While the login screen is in front, the news target is not used.
        assertNull(target(push("title" to "t", "body" to "b", "screen" to "news")))
    }

    @Test
    fun notificationsObeyTheSettings() {
        frontTask("com.android.launcher", "com.android.launcher.Home")
        val settings = start(SettingsActivity::class.java)
        // Each click flips a setting that is on by default, as the first test shows, so sound and
        // vibration end up off.
        click(settings, R.id.activity_settings_sound)
        click(settings, R.id.activity_settings_vibrate)
        val quiet = push("title" to "t", "body" to "b")!!
        assertNull(quiet.sound)
        assertNull(quiet.vibrate)
        // Turning push off means no notification is posted at all.
        click(settings, R.id.activity_settings_push)
        assertNull(push("title" to "t", "body" to "b"))
    }

    @Test
    fun dialogHidesOkWhileTheAppIsInFrontAndCancelCloses() {
        logIn("anna.smirnova@gmail.com", "anna12345")
        // While a user is logged in, the dialog hides OK, and Cancel only closes it.
        val screen = start(DialogActivity::class.java)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.activity_dialog_btn_ok).visibility)
        click(screen, R.id.activity_dialog_btn_cancel)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun refreshedTokenIsStoredAndSentToTheServer() {
        logIn("anna.smirnova@gmail.com", "anna12345")
        // The server token is cleared so that the wait below can succeed only once the refresh
        // sends the token again.
        server.state.user(1)!!.pushToken = ""
        Robolectric.buildService(MyInstanceIDListenerService::class.java, Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1)
        val token = FirebaseInstanceId.getInstance().token
        // The refreshed token is also kept in the app's payment store.
        assertEquals(token, Application.payment.getPushToken())
        idleUntil { server.state.user(1)!!.pushToken == token }
        // A later login by another user carries the stored token to the server too.
        logIn("boris.ivanov@gmail.com", "boris12345")
        assertEquals(token, server.state.user(2)!!.pushToken)
    }

    @Test
    fun recentsServiceStartsWithTheAppAndStopsWithItsTask() {
        // Starting the app also starts the recents service.
        assertEquals(OnClearFromRecentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = Robolectric.buildService(OnClearFromRecentService::class.java).create().startCommand(0, 1).get()
        // Removing the task from recents makes the service stop itself.
        service.onTaskRemoved(Intent())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
