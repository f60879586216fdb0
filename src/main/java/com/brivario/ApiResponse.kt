/*
 * Generic result envelope; out T lets an ApiResponse<Sub> be used where an ApiResponse<Super> is
 * expected.
 */
package com.brivario

data class ApiResponse<out T>(
        val success: Boolean,
        val error: String?,
        val data: T?)
