/*
 * Immutable record of one order: date, order text, Float sum and integer flag.
 */
package com.brivario

data class Order(
        val date: String,
        val order: String,
        val summ: Float,
        val flag: Int
)
