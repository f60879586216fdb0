/*
 * Immutable sale record holding date, vaucher and batchCode, all non-null strings.
 */
package com.brivario

data class MySale(
        val date: String,
        val vaucher: String,
        val batchCode: String
)
