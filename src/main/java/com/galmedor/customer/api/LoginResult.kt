/*
 * Closed set of login outcomes; of the four cases, only Success carries a token.
 */
package com.galmedor.customer.api

sealed class LoginResult {
    data class Success(val token: String) : LoginResult()
    data class Invalid(val message: String) : LoginResult()
    data class Locked(val retryAfterSeconds: Int) : LoginResult()
    data class NetworkError(val message: String) : LoginResult()
}
