/*
 * Keeps a session token and a push token in SharedPreferences and forwards account, news, photo,
 * order, booking and list requests to ApiPayment, passing each parsed response to a caller's
 * callback. login is the only method that writes the session token, and only after a successful
 * response that carries data; getToken reads it back. The methods use different callback styles.
 * Some call back on every response, mapping a null response to false; others call back only for a
 * non-null response, and changeSkype calls back only on success. Where the message comes from
 * `it?.error.toString()`, a null response or a null error yields the text "null" instead of a null
 * value.
 */
package com.brivario.APIs

import android.content.SharedPreferences

import com.google.gson.Gson
import com.brivario.Cashback
import com.brivario.CourseValue
import com.brivario.Data
import com.brivario.Date
import com.brivario.LoginModel
import com.brivario.Message
import com.brivario.MySale
import com.brivario.MyShopping
import com.brivario.News
import com.brivario.Notification
import com.brivario.Order
import com.brivario.QueueModel
import com.brivario.Summary
import com.brivario.UserInfo
import com.brivario.Utils.enqueue

import java.io.File
import java.util.ArrayList

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Wraps ApiPayment calls and turns each response into a callback. Methods that use `it?.let` alone
 * never call back when the response is null, so callers must not wait on that callback.
 */
class RepositoryPayment(
        val sharedPreferences: SharedPreferences,
        private val api: ApiPayment,
        val gson: Gson
) {
    /**
     * Preference key for the session token; login writes it and getToken reads it.
     */
    private val SHARED_KEY_TOKEN = "SHARED_KEY_TOKEN"
    /**
     * Preference key for the push token; setPushToken is the only writer.
     */
    private val SHARED_KEY_PUSH_TOKEN = "SHARED_KEY_PUSH_TOKEN"


    /**
     * Falls back to the text "token" when no login has stored a value yet, so a missing key never
     * comes back as null.
     */
    fun getToken(): String = sharedPreferences.getString(SHARED_KEY_TOKEN, "token")

    /**
     * Falls back to the text "pushToken" when setPushToken has never stored a value.
     */
    fun getPushToken(): String = sharedPreferences.getString(SHARED_KEY_PUSH_TOKEN, "pushToken")

    /**
     * A null argument leaves the stored value untouched, so getPushToken keeps returning the
     * earlier token or the fallback.
     */
    fun setPushToken(pushToken: String?) {
        if (pushToken != null) {
            sharedPreferences.edit().putString(SHARED_KEY_PUSH_TOKEN, pushToken).apply()
        }
    }

    fun registration(
            login: String, password: String,
            code: String, name: String,
            surname: String, phone: String,
            country: String, callback: (success: Boolean, message: String?) -> Unit
    ) {
        // The arguments reach api.registration in the order login, password, code, name, surname,
        // country, phone, which differs from this method's own parameter order.
        enqueue(api.registration(login, password, code, name, surname, country, phone)) {
            // Kotlin's toString on a nullable value returns the text "null", so a null response
            // calls back with (false, "null") and the message is never null.
            callback(it?.success ?: false, it?.error.toString())
        }
    }

    fun activation(login: String, password: String, pin: String, callback: (success: Boolean, message: String?) -> Unit) {
        enqueue(api.activation(login, password, pin)) {
            callback(it?.success ?: false, it?.error.toString())
        }
    }

    fun resendCode(login: String, password: String, callback: (success: Boolean, message: String?) -> Unit) {
        enqueue(api.resendCode(login, password)) {
            callback(it?.success ?: false, it?.error.toString())
        }
    }

    fun login(login: String, password: String, pushToken: String, callback: (success: Boolean, data: LoginModel?, message: String?) -> Unit) {
        enqueue(api.login(login, password, pushToken)) {
            // A null response reports false with no message.
            it?.let { response ->
                if (response.success && response.data != null) {
                    // Keep the session token for later requests
                    sharedPreferences.edit().putString(SHARED_KEY_TOKEN, response.data.user.token)
                        .apply()
                    // apply() updates the in-memory preferences at once, so getToken already
                    // returns the new token when this callback runs.
                    callback(true, response.data, null)
                } else {
                    // response.error may itself be null here, so a failure can arrive with no
                    // message.
                    callback(false, null, response.error)
                }
            } ?: callback(false, null, null)
        }
    }

    fun resetPassword(email: String, callback: (success: Boolean, message: String?) -> Unit) {
        enqueue(api.resetPassword(email)) {
            // A null response reaches neither branch, and the callback is never invoked.
            it?.let { response ->
                if (response.success) {
                    callback(true, null)
                } else {
                    callback(false, response.error)
                }
            }
        }
    }

    fun statistics(offset: Int, callback: (success: Boolean, value: ArrayList<UserInfo>?, message: String?) -> Unit) {
        enqueue(api.statistics(offset)) {
            it?.let { response ->
                if (response.success) {
                    // On success, data is passed on as received and may be null; the message is
                    // always null.
                    callback(true, response.data, null)
                } else {
                    callback(false, null, response.error)
                }
            }
        }
    }

    fun getNews(offset: Int, callback: (success: Boolean, value: ArrayList<News>?, message: String?) -> Unit) {
        enqueue(api.news(offset)) {
            it?.let { response ->
                if (response.success) {
                    callback(true, response.data, null)
                } else {
                    callback(false, null, response.error)
                }
            }
        }
    }

    /**
     * newsId goes to api.likeNews unchanged; the callback fires only for a non-null response.
     */
    fun likeNews(newsId: Long, callback: (success: Boolean, message: String?) -> Unit) {
        enqueue(api.likeNews(newsId)) {
            it?.let { response ->
                if (response.success) {
                    callback.invoke(true, null)
                } else {
                    callback.invoke(false, response.error)
                }
            }
        }
    }

    /**
     * Each nullable argument is forwarded unchanged to api.updateUser; nothing here checks which
     * ones are set.
     */
    fun updateUser(pmcode: String?, advCode: String?, phone: String?, oldPass: String?, newPass: String?, pin: String?, callback: (success: Boolean, message: String?) -> Unit) {
        enqueue(api.updateUser(pmcode, advCode, phone, oldPass, newPass, pin)) {
            it?.let { response ->
                if (response.success) {
                    callback.invoke(true, null)
                } else {
                    callback.invoke(false, response.error)
                }
            }
        }
    }

    fun addPhoto(image: File, imageNumber: String, callback: (success: Boolean, message: String?) -> Unit) {
        val data = MultipartBody.Part.createFormData("data", image.name, RequestBody.create(MediaType.parse("image/*"), image))
        // The image number travels as a separate plain-text body next to the file part.
        val body = RequestBody.create(MediaType.parse("text/plain"), imageNumber)

        enqueue(api.addPhoto(data, body)) {
            it?.let { response ->
                if (response.success) {
                    callback.invoke(true, null)
                } else {
                    callback.invoke(false, response.error)
                }
            } ?: callback.invoke(false, null)
            // Runs after the callback on every response, whether it succeeded, failed or was null.
            System.gc()
        }
    }

    fun changeSkype(skype: String, callback: (success: Boolean, message: String?) -> Unit) {
        enqueue(api.changeSkype(skype)) {
            // Only a successful response reaches the callback, so callers never receive false; a
            // failed or null response stays silent.
            it?.let { response ->
                if (response.success) {
                    callback.invoke(true, null)
                }
            }
        }
    }

    /**
     * Same pattern as statistics: success passes data and a null message, failure passes null data
     * and the server error.
     */
    fun getGroup(callback: (success: Boolean, value: ArrayList<UserInfo>?, message: String?) -> Unit) {
        enqueue(api.getGroup()) {
            it?.let { response ->
                if (response.success) {
                    callback.invoke(true, response.data, null)
                } else {
                    callback.invoke(false, null, response.error)
                }
            }
        }
    }

    fun getData(callback: (success: Boolean, value: Data?, message: String?) -> Unit) {
        enqueue(api.getData()) {
            // Calls back on every response; a null response gives (false, null, "null").
            callback(it?.success ?: false, it?.data, it?.error.toString())
        }
    }

    fun isQueue(callback: (success: Boolean, value: QueueModel?, message: String?) -> Unit) {
        enqueue(api.isQueue()) {
            // Same mapping as getData, with a QueueModel as the value.
            callback(it?.success ?: false, it?.data, it?.error.toString())
        }
    }

    fun createOrder(summ: Float, callback: (success: Boolean, message: String?) -> Unit) {
        enqueue(api.createOrder(summ)) {
            // Even on success the message is the text "null" when the response has no error.
            callback(it?.success ?: false, it?.error.toString())
        }
    }

    fun getMyListSale(offset: Int, callback: (success: Boolean, value: ArrayList<MySale>?, message: String?) -> Unit) {
        enqueue(api.getMyListSale(offset)) {
            callback(it?.success ?: false, it?.data, it?.error.toString())
        }
    }

    fun getMyListShopping(offset: Int, callback: (success: Boolean, value: ArrayList<MyShopping>?, message: String?) -> Unit) {
        enqueue(api.getMyListShopping(offset)) {
            callback(it?.success ?: false, it?.data, it?.error.toString())
        }
    }

    fun addBooking(amount: Float, order: String, callback: (success: Boolean, message: String?) -> Unit) {
        // amount and order go to api.addBooking unchanged; only the success flag and the error
        // text come back.
        enqueue(api.addBooking(amount, order)) {
            callback(it?.success ?: false, it?.error.toString())
        }
    }

    fun removeBooking(callback: (success: Boolean, message: String?) -> Unit) {
        enqueue(api.removeBooking()) {
            callback(it?.success ?: false, it?.error.toString())
        }
    }

    fun getCourseValues(offset: Int, callback: (success: Boolean, value: ArrayList<CourseValue>?, message: String?) -> Unit) {
        enqueue(api.getCourseValues(offset)) {
            // Offset-based paging like the other list calls; the list is passed as received, so it
            // may be null even when success is true.
            callback(it?.success ?: false, it?.data, it?.error.toString())
        }
    }

    fun updatePushToken(pushToken: String, callback: (success: Boolean) -> Unit) {
        enqueue(api.updatePushUser(pushToken)) {
            // Only the flag reaches the caller; any error text in the response is dropped.
            callback(it?.success ?: false)
        }
    }

    fun getNotifications(callback: (success: Boolean, value: ArrayList<Notification>?, message: String?) -> Unit) {
        enqueue(api.getNotifications()) {
            callback(it?.success ?: false, it?.data, it?.error.toString())
        }
    }

    fun getOrderList(callback: (success: Boolean, value: ArrayList<Order>?, message: String?) -> Unit) {
        enqueue(api.getOrderList()) {
            callback(it?.success ?: false, it?.data, it?.error.toString())
        }
    }

    fun getCashbackList(offset: Int, callback: (success: Boolean, value: ArrayList<Cashback>?, message: String?) -> Unit) {
        enqueue(api.getCashback(offset)) {
            callback(it?.success ?: false, it?.data, it?.error.toString())
        }
    }

    fun getSummaryTable(offset: Int, callback: (success: Boolean, value: ArrayList<Summary>?, message: String?) -> Unit) {
        enqueue(api.getSummaryTable(offset)) {
            callback(it?.success ?: false, it?.data, it?.error.toString())
        }
    }

    fun removeOrder(order: String, callback: (success: Boolean, message: String?) -> Unit) {
        enqueue(api.removeOrder(order)) {
            callback(it?.success ?: false, it?.error.toString())
        }
    }

    fun getDatePlaningPurchase(callback: (success: Boolean, value: Date?, message: String?) -> Unit) {
        enqueue(api.getDatePlaningPurchase()) {
            // The value is com.brivario.Date from the imports, not java.util.Date.
            callback(it?.success ?: false, it?.data, it?.error.toString())
        }
    }

    fun getMessages(callback: (success: Boolean, value: ArrayList<Message>?, message: String?) -> Unit) {
        enqueue(api.getMessages()) {
            // Same always-call-back mapping as the other list methods; a null response gives
            // (false, null, "null").
            callback(it?.success ?: false, it?.data, it?.error.toString())
        }
    }
}
