/*
 * Groups limit and course figures with status fields, made Serializable; isVerified is an Int
 * while isSale is a Boolean.
 */
package com.brivario

import java.io.Serializable

data class Data (
        val limit: Float,
        val remainderLimit: Float,
        val myLimit: Float,
        val myRemainderLimit: Float,
        val course: Float,
        val isSale: Boolean,
        val isVerified: Int,
        val chat: Long
) : Serializable
