/*
 * Holds one user's profile fields; Serializable for Java serialization, with nullable login and
 * phone.
 */
package com.brivario

import java.io.Serializable

data class UserInfo(
    val name: String,
    val surname: String,
    val regDate: String,
    val unicId: String,
    val login: String?,
    val country: String,
    val phone: String?
): Serializable
