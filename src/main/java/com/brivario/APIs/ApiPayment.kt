/*
 * Declares the Retrofit service for the backend. Each method maps to one relative POST path and
 * returns a Call, which sends nothing until it is executed or enqueued. Every response body is
 * parsed as ApiResponse around the payload type, with Unit where the endpoint carries no payload.
 * Methods without arguments post no fields. FormUrlEncoded methods send their Field values as form
 * pairs, and addPhoto sends a multipart body.
 */
package com.brivario.APIs

import com.brivario.ApiResponse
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

import java.util.ArrayList

import kotlin.Unit

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiPayment {

    @POST("nominal/getData")
    fun getData(): Call<ApiResponse<Data>>

    @POST("nominal/getDatePlaningPurchase")
    fun getDatePlaningPurchase(): Call<ApiResponse<Date>>

    @POST("nominal/removeBooking")
    fun removeBooking(): Call<ApiResponse<Unit>>

    @POST("nominal/isQueue")
    fun isQueue(): Call<ApiResponse<QueueModel>>

    @POST("user/getGroup")
    fun getGroup(): Call<ApiResponse<ArrayList<UserInfo>>>

    @POST("user/getMessages")
    fun getMessages(): Call<ApiResponse<ArrayList<Message>>>

    @POST("user/getNotification")
    fun getNotifications(): Call<ApiResponse<ArrayList<Notification>>>

    @POST("user/getOrderList")
    fun getOrderList(): Call<ApiResponse<ArrayList<Order>>>


    /**
     * The integer offset field is the only input here; the same single-offset shape recurs in the
     * list endpoints below.
     */
    @FormUrlEncoded
    @POST("news/getNews")
    fun news(
        @Field("offset") offset: Int
    ): Call<ApiResponse<ArrayList<News>>>

    /**
     * Only news_id is sent. No flag says whether to like or unlike, so the request is identical on
     * every call.
     */
    @FormUrlEncoded
    @POST("news/toggleLike")
    fun likeNews(
        @Field("news_id") news_id: Long
    ): Call<ApiResponse<Unit>>

    @FormUrlEncoded
    @POST("user/updatePushUser")
    fun updatePushUser(
        @Field("push") push: String
    ): Call<ApiResponse<Unit>>

    /**
     * The Kotlin parameter money goes out as the form field amount. The Float is written as its
     * string form, so 12.5f becomes amount=12.5.
     */
    @FormUrlEncoded
    @POST("nominal/addBooking")
    fun addBooking(
        @Field("amount") money: Float,
        @Field("order") order: String
    ): Call<ApiResponse<Unit>>


    /**
     * Here the parameter summ is sent under the field name money. In addBooking, money is the
     * parameter name and amount is the field.
     */
    @FormUrlEncoded
    @POST("nominal/createOrder")
    fun createOrder(@Field("money") summ: Float): Call<ApiResponse<Unit>>

    @FormUrlEncoded
    @POST("nominal/removeOrder")
    fun removeOrder(@Field("order") order: String): Call<ApiResponse<Unit>>

    @FormUrlEncoded
    @POST("user/getMyListSale")
    fun getMyListSale(@Field("offset") offset: Int): Call<ApiResponse<ArrayList<MySale>>>

    @FormUrlEncoded
    @POST("user/getMyListShopping")
    fun getMyListShopping(@Field("offset") offset: Int): Call<ApiResponse<ArrayList<MyShopping>>>


    @FormUrlEncoded
    @POST("nominal/getCourseValues")
    fun getCourseValues(@Field("offset") offset: Int): Call<ApiResponse<ArrayList<CourseValue>>>
    @FormUrlEncoded
    @POST("user/getCashback")
    fun getCashback(@Field("offset") offset: Int): Call<ApiResponse<ArrayList<Cashback>>>

    @FormUrlEncoded
    @POST("user/getSummaryTable")
    fun getSummaryTable(@Field("offset") offset: Int): Call<ApiResponse<ArrayList<Summary>>>

    @FormUrlEncoded
    @POST("user/getStatisticByInvited")
    fun statistics(@Field("offset") offset: Int): Call<ApiResponse<ArrayList<UserInfo>>>

    @Multipart
    @POST("user/addPhoto")
    fun addPhoto(
        @Part image: MultipartBody.Part,
        @Part("image_number") image_number: RequestBody
    ): Call<ApiResponse<Unit>>

    @FormUrlEncoded
    @POST("user/skypeForVerified")
    fun changeSkype(@Field("skype") skype: String): Call<ApiResponse<Unit>>

    /**
     * Every argument is nullable, and Retrofit omits a Field whose value is null. Callers can
     * therefore post any subset; for example, passing only phone sends just phone=value.
     */
    @FormUrlEncoded
    @POST("user/updateUser")
    fun updateUser(@Field("pm_code") pm_code: String?, @Field("adv_code") adv_code: String?, @Field("phone") phone: String?, @Field("old_password") old_password: String?, @Field("new_password") new_password: String?, @Field("pin") pin: String?): Call<ApiResponse<Unit>>

    /**
     * The push token is posted together with the credentials, and LoginModel is the only typed
     * payload among the auth calls.
     */
    @FormUrlEncoded
    @POST("auth/login")
    fun login(
            @Field("login") login: String,
            @Field("password") pass: String,
            @Field("push_token") push_token: String
    ): Call<ApiResponse<LoginModel>>


    /**
     * uid is sent as the unic_id field. All seven parameters are non-null Strings, so each field
     * is always posted.
     */
    @FormUrlEncoded
    @POST("auth/register")
    fun registration(
        @Field("login") login: String,
        @Field("password") pass: String,
        @Field("unic_id") uid: String,
        @Field("name") name: String,
        @Field("surname") surname: String,
        @Field("country") country: String,
        @Field("phone") phone: String
    ): Call<ApiResponse<Unit>>

    @FormUrlEncoded
    @POST("auth/activation")
    fun activation(
            @Field("login") login: String,
            @Field("password") password: String,
            @Field("pin") pin: String
    ): Call<ApiResponse<Unit>>

    /**
     * Despite the method name, the path is auth/resendPassword, and only login is sent.
     */
    @FormUrlEncoded
    @POST("auth/resendPassword")
    fun resetPassword(@Field("login") login: String): Call<ApiResponse<Unit>>


    /**
     * Posts to auth/resendPin and needs the password as well as the login, unlike resetPassword.
     */
    @FormUrlEncoded
    @POST("auth/resendPin")
    fun resendCode(@Field("login") login: String, @Field("password") password: String): Call<ApiResponse<Unit>>

}
