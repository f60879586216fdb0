package com.brivario

import android.content.Context
import android.content.Intent

import com.google.gson.Gson
import com.brivario.APIs.ApiPayment
import com.brivario.APIs.RepositoryPayment
import com.brivario.Services.OnClearFromRecentService

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Creates the backend repository shared by every screen and starts the service that watches the
 * app's task. Every request carries the session token stored at login.
 */
class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        val gson = Gson()
        val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("Authorization", payment.getToken()).build())
                }
                .build()
        val api = Retrofit.Builder()
                .baseUrl(getString(R.string.server_url))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(ApiPayment::class.java)
        payment = RepositoryPayment(getSharedPreferences(packageName, Context.MODE_PRIVATE), api, gson)
        startService(Intent(this, OnClearFromRecentService::class.java))
    }

    companion object {
        lateinit var payment: RepositoryPayment
    }
}
