package com.brivario.Services

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.brivario.Application

class MyInstanceIDListenerService : FirebaseInstanceIdService() {

    /**
     * Метод вызывается всякий раз, когда [FirebaseInstanceId] регистрирует пуш-токен.
     * Если токена еще нет, то он вызывается при первом запуске приложения.
     * Также срабатывает когда происходит периодическая проверка валидности пуш-токена, или
     * если [FirebaseInstanceId] инициализируется в процессе, который не является основным процессом приложения.
     * Метод сохраняет пуш-токен и передаёт его через updatePushToken.
     * Этот пуш-токен нужен для отправки push-уведомлений
     */
    override fun onTokenRefresh() {
        // The token is stored first, so updatePushToken receives the value just saved. The empty
        // callback discards the result.
        Application.payment.setPushToken(FirebaseInstanceId.getInstance().token)
        Application.payment.updatePushToken(Application.payment.getPushToken()) { }
    }
}
