/*
 * Wraps a single Int version, so equality compares only that number.
 */
package com.brivario

data class CodeVersion(
        val version: Int
)
