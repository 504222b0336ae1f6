/*
 * Talks to the customer backend. One private helper sends each request on the IO dispatcher and
 * returns the HTTP status with the body parsed as JSON. The public calls then map that status to
 * result types. login and forgotPin turn any exception into a NetworkError value,
 * fetchSubscriptions wraps it in a failed Result, and registerDeviceToken lets it reach its
 * caller.
 */
package com.galmedor.customer.api

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The customer backend: JSON over HTTP, off the main thread. */
object ApiClient {

    /** The backend's base URL; the JVM property galmedor.api points it elsewhere. */
    private val baseUrl: String get() = System.getProperty("galmedor.api") ?: "https://api.galmedor.com"

    /**
     * A blank body becomes an empty JSONObject, so callers can still read optional keys.
     */
    private class Answer(val code: Int, val body: JSONObject)

    /** Any failure to reach the server or to read its answer throws, and becomes NetworkError. */
    private suspend fun call(path: String, body: JSONObject? = null, token: String? = null): Answer =
        withContext(Dispatchers.IO) {
            val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            try {
                if (body != null) {
                    // A body makes this a JSON POST; without one the connection keeps its default
                    // GET.
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = conn.responseCode
                // For codes of 400 and above the errorStream is read instead; when it is null the
                // text is empty and the body is {}.
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // A body that is not JSON makes the constructor throw, which each caller turns
                // into its failure value.
                Answer(code, if (text.isBlank()) JSONObject() else JSONObject(text))
            } finally {
                conn.disconnect()
            }
        }

    suspend fun login(username: String, pin: String): LoginResult = try {
        val a = call("/login", JSONObject().put("username", username).put("pin", pin))
        when (a.code) {
            // A 200 without a token key throws JSONException, which the catch below reports as
            // NetworkError.
            200 -> LoginResult.Success(a.body.getString("token"))
            423 -> LoginResult.Locked(a.body.getInt("retry_after_seconds"))
            else -> LoginResult.Invalid(a.body.getString("message"))
        }
    } catch (e: Exception) {
        LoginResult.NetworkError(e.message ?: e.javaClass.simpleName)
    }

    suspend fun forgotPin(username: String): ForgotPinResult = try {
        val a = call("/forgot-pin", JSONObject().put("username", username))
        when (a.code) {
            200 -> ForgotPinResult.Sent
            404 -> ForgotPinResult.UsernameNotFound
            // A 429 without retry_after_seconds makes getInt throw, so the result becomes
            // NetworkError.
            429 -> ForgotPinResult.RateLimited(a.body.getInt("retry_after_seconds"))
            else -> ForgotPinResult.SendFailed
        }
    } catch (e: Exception) {
        ForgotPinResult.NetworkError(e.message ?: e.javaClass.simpleName)
    }

    suspend fun registerDeviceToken(token: String, fcmToken: String) {
        val a = call("/device-token", JSONObject().put("fcm_token", fcmToken), token)
        // Any status other than 200 throws, as do network errors from call.
        if (a.code != 200) throw IllegalStateException("device token refused: ${a.code}")
    }

    suspend fun fetchSubscriptions(token: String): Result<SubscriptionsResponse> = runCatching {
        val a = call("/subscriptions", token = token)
        if (a.code != 200) throw IllegalStateException("subscriptions: ${a.code}")
        // A missing array or field fails the Result. An absent or blank referral_link becomes
        // null.
        val list = a.body.getJSONArray("subscriptions")
        SubscriptionsResponse(
            subscriptions = (0 until list.length()).map { i ->
                list.getJSONObject(i).let { Subscription(it.getString("username"), it.getString("sub_url")) }
            },
            referralLink = a.body.optString("referral_link").takeIf(String::isNotBlank),
        )
    }
}
