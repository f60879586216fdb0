/*
 * Account record for a user; chat, phone, codes and the integer status flags are var so they can
 * be updated in place.
 */
package com.brivario

import java.io.Serializable

/**
 * Serializable allows Java object serialization; every property is a String or primitive, so the
 * whole object serializes.
 */
data class User(
        val token: String,
        val id: Long,
        var chat: Long,
        val login: String,
        val name: String,
        val surname: String,
        var phone: String,
        val country: String,
        val unicId: String,
        val regDate: String,
        var pmCode: String,
        var advCode: String,
        var isPhotoSend: Int,
        var isSkypeSend: Int,
        var isVerified: Int,
        val iBall: Long,
        var lastLookingNews: Int,
        val giftCoin: Float,
        val coin: Float
): Serializable
