/*
 * Pairs a Float exchange value with its date kept as an unparsed String.
 */
package com.brivario

data class CourseValue(
        val exchange: Float,
        val date: String)
