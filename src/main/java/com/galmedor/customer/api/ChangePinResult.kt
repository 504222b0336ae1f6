/*
 * Closed set of PIN-change outcomes, so an exhaustive when must handle all four cases.
 */
package com.galmedor.customer.api

sealed class ChangePinResult {
    object Success : ChangePinResult()
    data class Invalid(val message: String) : ChangePinResult()
    data class Locked(val retryAfterSeconds: Int) : ChangePinResult()
    data class NetworkError(val message: String) : ChangePinResult()
}
