/*
 * Immutable notification record holding only a date and a body, both non-null strings.
 */
package com.brivario

data class Notification(
        val date: String,
        val body: String
)
