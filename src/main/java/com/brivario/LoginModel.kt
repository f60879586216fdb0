/*
 * Bundles limits, inviter and user; Java serialization fails unless UserInfo and User are
 * Serializable too.
 */
package com.brivario

import java.io.Serializable

data class LoginModel (
        val limit: Data,
        val inviter: UserInfo,
        val user: User
) : Serializable
