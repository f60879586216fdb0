/*
 * News item whose isLike and likeCount can change after creation, which also changes its equals
 * and hashCode.
 */
package com.brivario

data class News(
        val id: Long,
        val date: String,
        val body: String,
        val title: String,
        var isLike: Int,
        var likeCount: Int
)
