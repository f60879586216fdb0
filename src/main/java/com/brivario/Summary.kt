/*
 * Per-date totals record; only purchase is var, so it alone can be reassigned after construction.
 */
package com.brivario

data class Summary(var purchase: Float, val sale: Float, val cashback: Float, val date: String)
