/*
 * Immutable bundle of a queue flag, a nullable order, Options, residue limits, sum, course, sale
 * flag and nullable first-purchase value.
 */
package com.brivario

data class QueueModel(val isQueue: Boolean, val order: String?, val options: Options, val residueLimit: Float, val residueTotalLimit:Float,
                      val summ: Float, val course: Float, val isSale: Boolean, val isFirstPurchase: Int?)
