/*
 * Kotlin extensions for showing messages, running Retrofit calls with one nullable callback, and
 * restarting navigation on a cleared task, plus top-level wrappers under separate JVM names.
 */
package com.brivario.Utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import com.brivario.ApiResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows the message in DialogHelper's OK dialog, not in a platform Toast.
 */
fun Context.toast(message: String) {
    DialogHelper.dialogOK(this, message)
}

/**
 * The handler gets the body for a 2xx response. It gets null for any other status, for a 2xx with
 * no body, and for a failed call, which is logged.
 */
fun <T : Any> Call<ApiResponse<T>>.enqueue(handler: (ApiResponse<T>?) -> Unit) {
    this.enqueue(object : Callback<ApiResponse<T>> {
        override fun onResponse(call: Call<ApiResponse<T>>, response: Response<ApiResponse<T>>)
        = handler(if (response.isSuccessful) response.body() else null)

        override fun onFailure(call: Call<ApiResponse<T>>, t: Throwable) {
            Log.d("Enqueue", t.toString())
            handler(null)
        }
    })
}

/**
 * Finishes the given activity, then NEW_TASK with CLEAR_TASK makes the target the only activity in
 * its task.
 */
fun Activity.startActivityWithClearBackStack(activity: Activity, intent: Intent) {
    activity.finish()
    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
}

/**
 * An extension compiles to a static method that takes the receiver first, so without JvmName this
 * would clash with Context.toast; the same holds for enqueueCall.
 */
@JvmName("toastIn")
fun toast(context: Context, message: String) = context.toast(message)

@JvmName("enqueueCall")
fun <T : Any> enqueue(call: Call<ApiResponse<T>>, handler: (ApiResponse<T>?) -> Unit) = call.enqueue(handler)
