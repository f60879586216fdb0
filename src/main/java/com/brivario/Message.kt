/*
 * Immutable message record; every text field may be null, while chat and id may not.
 */
package com.brivario

data class Message(
        val type: String?,
        val name: String?,
        val message: String?,
        val date: String?,
        val color: String?,
        val chat: Long,
        val id: Long
)
