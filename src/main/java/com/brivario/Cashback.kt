/*
 * Pairs a mutable Long date with a Float ccb; changing date changes equals and hashCode.
 */
package com.brivario

data class Cashback(
        var date: Long,
        val ccb: Float)
