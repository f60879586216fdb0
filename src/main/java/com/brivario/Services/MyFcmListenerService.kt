package com.brivario.Services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.brivario.Application
import com.brivario.LoginActivity
import com.brivario.MenuActivities.NewsActivity
import com.brivario.Utils.DialogActivity
import com.brivario.Utils.DialogActivity.Companion.DIALOG_ACTIVITY_BODY
import com.brivario.Utils.DialogActivity.Companion.DIALOG_ACTIVITY_TITLE
import com.brivario.Utils.Global

/**
 * [FirebaseMessagingService] представляет собой сервис, который получает уведомления от
 * [Firebase Cloud Messaging]
 */
class MyFcmListenerService : FirebaseMessagingService() {

    /**
     * Переменная, в которой мы сохраняем ссылку на *pendingIntent* для открытия [LoginActivity]
     * или [NewsActivity] по нажатию на уведомление
     * @see sendNotification
     * @see Global.makePushNotification
     */
    private var pendingIntent: PendingIntent? = null

    /**
     * Метод, который вызывается всякий раз, когда приходит сообщение от Google [FirebaseMessagingService].
     * Метод выдаёт [DialogActivity], а также отправляет push уведомление в строку уведомлений
     * @param message - полученное сообщение
     */
    override fun onMessageReceived(message: RemoteMessage?) {
        // A null message is ignored. Otherwise both the dialog and the status-bar notification
        // come from the same data map.
        if (message != null) {
            // Выдаём [DialogActivity]
            makeDialogActivity(message.data)
            // Отправляем уведомление
            sendNotification(message.data)
        }
    }

    /**
     * Открывает [DialogActivity] с заголовком и текстом сообщения
     */
    private fun makeDialogActivity(data: MutableMap<String, String>) {
        // The title and body keys are read from the data payload. A missing key puts a null extra.
        val intent = Intent(this, DialogActivity::class.java)
                .putExtra(DIALOG_ACTIVITY_TITLE, data["title"])
                .putExtra(DIALOG_ACTIVITY_BODY, data["body"])
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its own to start an
        // activity in.
        startActivity(intent)
    }

    /**
     * Метод куда приходят полученые уведомления и его обрабатывает в завимсимости от состояния
     * приложения и данных полученных с сервера:
     * * Если приложение не на переднем плане, то уведомление открывает [LoginActivity].
     * * При получении [data\["screen"]]="news", если текущий экран не "LoginActivity", то уведомление открывает [NewsActivity].
     * @param data - сообщения полученные с сервера
     */
    private fun sendNotification(data: MutableMap<String, String>) {
        // When Global.isForeground reports false for this package, a tap opens LoginActivity
        // whatever the value of "screen" is.
        if (!Global.isForeground(applicationContext, "com.brivario")) {
            val intent = Intent(this, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for the
            // same target and replaces its extras. LoginActivity and NewsActivity get separate
            // PendingIntents.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            if (data["screen"] != null) {
                // Если пришла новость и открыт не экран входа, уведомление откроет [NewsActivity]
                if (data["screen"] == "news") {
                    // While LoginActivity is current, a news push gets no tap target.
                    if (Global.getCurrentActivity(applicationContext) != "LoginActivity") {
                        val intent = Intent(this, NewsActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    }
                }
            }
        }

        // The builder is created for every message, including those that end up without a content
        // intent.
        val notificationBuilder = Global.makePushNotification(this, data["title"], data["body"])

        // These conditions repeat the ones above, so a content intent is attached only when
        // pendingIntent was set in this same call. For any other payload in the foreground, no
        // content intent is set here.
        if (!Global.isForeground(applicationContext, "com.brivario")) {
            notificationBuilder.setContentIntent(pendingIntent)
        } else {
            if (data["screen"] != null) {
                // Если пришла новость и открыт не экран входа, уведомление откроет [NewsActivity]
                if (data["screen"] == "news") {
                    if (Global.getCurrentActivity(applicationContext) != "LoginActivity") {
                        notificationBuilder.setContentIntent(pendingIntent)
                    }
                }
            }
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Если пользователь не отключил push-уведомления, то показываем уведомление
        if (Application.payment.sharedPreferences.getBoolean("SETTINGS_PUSH", true)) {
            // идентификатор уведомления из последних четырёх цифр текущего времени
            val currentTime = System.currentTimeMillis().toString()
            // The ID is the last four digits of the current time in milliseconds, from 0 to 9999.
            // For example, "...123456" gives 3456. A time ending in "0042" gives 42.
            val intUnique = Integer.parseInt(currentTime
                    .substring(currentTime.length - 4,
                            currentTime.length))

            // notify with an ID that is already shown replaces that notification rather than
            // adding a new one.
            notificationManager.notify(intUnique /* ID of notification */, notificationBuilder.build())
        }
    }
}
