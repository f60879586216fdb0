/*
 * Wraps a date String; it shares its simple name with java.util.Date, so files using both need a
 * qualified name or alias.
 */
package com.brivario

data class Date(val date: String)
