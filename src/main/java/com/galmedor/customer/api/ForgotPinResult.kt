/*
 * Closed set of forgot-PIN outcomes; only RateLimited and NetworkError carry data, the rest are
 * singletons.
 */
package com.galmedor.customer.api

sealed class ForgotPinResult {
    object Sent : ForgotPinResult()
    object SendFailed : ForgotPinResult()
    object UsernameNotFound : ForgotPinResult()
    data class RateLimited(val retryAfterSeconds: Int) : ForgotPinResult()
    data class NetworkError(val message: String) : ForgotPinResult()
}
