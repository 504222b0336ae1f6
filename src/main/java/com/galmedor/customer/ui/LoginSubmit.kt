/*
 * Calls login with the trimmed username and the raw PIN. The result then either passes the token
 * to onLoginSuccess or writes a message into errorText. loading is cleared at the end in every
 * case.
 */
package com.galmedor.customer.ui

import androidx.compose.runtime.MutableState
import com.galmedor.customer.api.ApiClient
import com.galmedor.customer.api.LoginResult

/** Loading, network call, and result messages. */
internal class LoginSubmit(
    private val onLoginSuccess: (String) -> Unit,
    private val lockedErrorFmt: String,
    private val networkError: String,
    private val username: MutableState<String>,
    private val pin: MutableState<String>,
    private val errorText: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Only the username is trimmed; the PIN is sent exactly as typed.
        val user = username.value.trim()
        when (val r = ApiClient.login(user, pin.value)) {
            is LoginResult.Success -> onLoginSuccess(r.token)
            is LoginResult.Locked -> {
                // Whole minutes by integer division, floored at 1: 150 seconds gives 2, while 59
                // seconds gives 0 and becomes 1.
                val mins = (r.retryAfterSeconds / 60).coerceAtLeast(1)
                // String.format places the minute count into the placeholder of the lockedErrorFmt
                // string.
                errorText.value = lockedErrorFmt.format(mins)
            }
            is LoginResult.Invalid -> errorText.value = r.message
            is LoginResult.NetworkError -> errorText.value = networkError
        }
        // Runs after every branch, including success, once onLoginSuccess has returned.
        loading.value = false
    }
}
