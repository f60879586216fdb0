/*
 * Immutable shopping record; numberMoney is stored as text, while numberCoin is a Float.
 */
package com.brivario

data class MyShopping (
        val date: String,
        val numberMoney: String,
        val numberCoin: Float,
        val orderId: String,
        val paymentSystem: Int,
        val batchCode: String
)
