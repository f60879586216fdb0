/*
 * Reads and writes the session token and push token in the given SharedPreferences under fixed
 * keys.
 */
package com.brivario.APIs

import android.content.SharedPreferences

import com.google.gson.Gson

class RepositoryUserData(val sharedPreferences: SharedPreferences, private val api: ApiUserData, val gson: Gson) {

    private val SHARED_KEY_TOKEN = "SHARED_KEY_TOKEN"
    private val SHARED_KEY_PUSH_TOKEN = "SHARED_KEY_PUSH_TOKEN"

    /**
     * Returns the literal "token" when nothing is stored, so a missing token never shows as null.
     */
    fun getToken(): String{
        return sharedPreferences.getString(SHARED_KEY_TOKEN,"token")!!
    }

    fun getPushToken(): String{
        return sharedPreferences.getString(SHARED_KEY_PUSH_TOKEN,"pushToken")!!
    }

    /**
     * A null argument leaves the stored value unchanged; apply writes asynchronously.
     */
    fun setPushToken(pushToken: String?){
        if(pushToken !=null)
            sharedPreferences.edit().putString(SHARED_KEY_PUSH_TOKEN, pushToken).apply()
    }
}
