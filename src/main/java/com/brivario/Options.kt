/*
 * Immutable group of six non-null string settings, among them login names, a password and a
 * payment comment.
 */
package com.brivario

data class Options(
        val advLoginAccount: String,
        val advSciPassword: String,
        val advSciName: String,
        val pmLogin: String,
        val pmSciName: String,
        val paymentComment: String
)
