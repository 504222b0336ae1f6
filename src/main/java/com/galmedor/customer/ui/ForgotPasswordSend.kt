/*
 * Sends the forgot-PIN request for the typed username and writes the outcome into Compose state
 * shared with the dialog. Success sets sent, and every other result sets errorText to a message.
 * The class never sets loading to true; it only clears it when the request finishes.
 */
package com.galmedor.customer.ui

import androidx.compose.runtime.MutableState
import com.galmedor.customer.api.ApiClient
import com.galmedor.customer.api.ForgotPinResult

/** Loading, forgot request, and result messages. */
internal class ForgotPasswordSend(
    private val notFoundMsg: String,
    private val sendFailedMsg: String,
    private val networkErrorMsg: String,
    private val username: MutableState<String>,
    private val sent: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Trimmed so input such as " ali " is sent as "ali"; the username state itself is left
        // unchanged.
        val u = username.value.trim()
        when (val r = ApiClient.forgotPin(u)) {
            is ForgotPinResult.Sent -> sent.value = true
            is ForgotPinResult.UsernameNotFound -> errorText.value = notFoundMsg
            is ForgotPinResult.RateLimited -> {
                // This message is built inline around the server's retryAfterSeconds value instead
                // of coming from a constructor string like the others.
                errorText.value = "لطفاً ${r.retryAfterSeconds} ثانیه دیگر تلاش کنید."
            }
            is ForgotPinResult.SendFailed -> errorText.value = sendFailedMsg
            is ForgotPinResult.NetworkError -> errorText.value = networkErrorMsg
        }
        // Cleared after whichever branch ran, so the button goes back from spinner to label; sent
        // and errorText are not reset here.
        loading.value = false
    }
}
