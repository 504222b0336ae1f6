/*
 * One ping outcome: server tag, success flag and delay in milliseconds.
 */
package com.galmedor.customer.vpn

data class PingResult(
    val tag: String,
    val success: Boolean,
    val delayMs: Long
)
