package com.galmedor.customer.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.galmedor.customer.api.ApiClient
import com.galmedor.customer.api.Subscription
import com.galmedor.customer.api.SubscriptionClient
import com.galmedor.customer.api.UsageInfo
import com.galmedor.customer.data.AppPrefs
import com.galmedor.customer.vpn.PingResult
import com.galmedor.customer.vpn.ServerEntry
import com.galmedor.customer.vpn.VpnCore
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The cached config text and ping results are reused for the same subscription URL while younger than these. */
internal const val CONFIG_CACHE_MAX_AGE_MS = 30 * 60 * 1000L
internal const val PING_CACHE_MAX_AGE_MS = 10 * 60 * 1000L

/** False once the user has logged out (or in again), so late results of an old session are not cached. */
internal suspend fun stillLoggedIn(context: Context, token: String): Boolean =
    AppPrefs.getSessionToken(context) == token

internal fun updateUsage(usageState: MutableState<UsageInfo?>, usage: UsageInfo) {
    usageState.value = usage
}

internal fun encodeUsageCache(usage: UsageInfo): String = JSONObject()
    .put("upload", usage.upload).put("download", usage.download)
    .put("total", usage.total).put("expire", usage.expire).toString()

internal fun decodeUsageCache(json: String?): UsageInfo? = runCatching {
    val o = JSONObject(json!!)
    UsageInfo(o.getLong("upload"), o.getLong("download"), o.getLong("total"), o.getLong("expire"))
}.getOrNull()

internal fun encodeAccountCache(acc: Subscription, referralLink: String?): String = JSONObject()
    .put("username", acc.username).put("subUrl", acc.subUrl).put("referralLink", referralLink).toString()

internal fun decodeAccountCache(json: String?): Subscription? = runCatching {
    val o = JSONObject(json!!)
    Subscription(o.getString("username"), o.getString("subUrl"))
}.getOrNull()

private fun isFresh(savedAt: Long?, maxAgeMs: Long): Boolean =
    savedAt != null && System.currentTimeMillis() - savedAt in 0 until maxAgeMs

private suspend fun showFailure(context: Context, serversLoadFailedFmt: String, e: Throwable): String {
    val message = serversLoadFailedFmt.format(e.message ?: e.javaClass.simpleName)
    withContext(Dispatchers.Main) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    return message
}

/**
 * The account is the first subscription; the error is the message to show, or null. The caller shows
 * the cached account until this answers.
 */
internal suspend fun fetchAccount(
    context: Context,
    token: String,
    accountState: MutableState<Subscription?>,
    accountErrorState: MutableState<String?>,
    fetchFailedMsg: String,
    noSubscriptionMsg: String,
): Subscription? {
    val response = ApiClient.fetchSubscriptions(token).getOrElse {
        accountErrorState.value = fetchFailedMsg
        return null
    }
    val acc = response.subscriptions.firstOrNull() ?: run {
        accountErrorState.value = noSubscriptionMsg
        return null
    }
    accountErrorState.value = null
    accountState.value = acc
    saveAccountCache(context, acc, response, token)
    return acc
}

/**
 * Fills the server list from the subscription and starts its ping. With useCache, the saved config
 * text and ping results are taken instead when they came from this subscription URL and are fresh.
 */
internal suspend fun loadServers(
    context: Context,
    scope: CoroutineScope,
    serversLoadFailedFmt: String,
    token: String,
    serversState: MutableState<List<ServerEntry>>,
    serversErrorState: MutableState<String>,
    pingResultsState: MutableState<Map<String, PingResult>>,
    pingJobState: MutableState<Job?>,
    accountState: MutableState<Subscription?>,
    pingingState: MutableState<Boolean>,
    subscription: Subscription,
    useCache: Boolean,
) {
    val subUrl = subscription.subUrl
    val cachedText = AppPrefs.getLastConfigText(context)?.takeIf {
        useCache && AppPrefs.getLastConfigSubUrl(context) == subUrl &&
            isFresh(AppPrefs.getLastConfigTime(context), CONFIG_CACHE_MAX_AGE_MS)
    }
    val servers = runCatching {
        val text = cachedText ?: SubscriptionClient.fetchConfigLinks(subUrl).getOrThrow()
        VpnCore.parseServers(text).getOrThrow().also {
            if (cachedText == null && stillLoggedIn(context, token)) AppPrefs.saveLastConfigText(context, text, subUrl)
        }
    }.getOrElse { e ->
        if (e is CancellationException) throw e
        serversErrorState.value = showFailure(context, serversLoadFailedFmt, e)
        return
    }
    serversState.value = servers
    serversErrorState.value = ""
    // Ping results are keyed by the servers' positions, so only a cached config may take cached pings.
    val cachedPings = AppPrefs.getLastPingResults(context)?.takeIf {
        cachedText != null && AppPrefs.getLastPingSubUrl(context) == subUrl &&
            isFresh(AppPrefs.getLastPingTime(context), PING_CACHE_MAX_AGE_MS)
    }
    pingJobState.value?.cancel()
    if (cachedPings != null) {
        pingResultsState.value = decodePingResults(cachedPings)
    } else {
        pingResultsState.value = emptyMap()
        pingJobState.value = scope.launch {
            runPing(context, serversLoadFailedFmt, accountState, serversState, pingingState, pingResultsState, token)
        }
    }
}

/** Pings every listed server and caches the results under the account's subscription URL. */
internal suspend fun runPing(
    context: Context,
    serversLoadFailedFmt: String,
    accountState: MutableState<Subscription?>,
    serversState: MutableState<List<ServerEntry>>,
    pingingState: MutableState<Boolean>,
    pingResultsState: MutableState<Map<String, PingResult>>,
    token: String,
) {
    val acc = accountState.value ?: return
    pingingState.value = true
    try {
        val results = VpnCore.pingServers(serversState.value)
        pingResultsState.value = results.associateBy { it.tag }
        if (stillLoggedIn(context, token)) {
            AppPrefs.saveLastPingResults(context, encodePingResults(results), acc.subUrl)
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        showFailure(context, serversLoadFailedFmt, e)
    } finally {
        pingingState.value = false
    }
}

private fun encodePingResults(results: List<PingResult>): String = JSONArray(
    results.map { JSONObject().put("tag", it.tag).put("success", it.success).put("delayMs", it.delayMs) },
).toString()

private fun decodePingResults(json: String): Map<String, PingResult> = runCatching {
    val arr = JSONArray(json)
    (0 until arr.length()).map { i ->
        arr.getJSONObject(i).let { PingResult(it.getString("tag"), it.getBoolean("success"), it.getLong("delayMs")) }
    }.associateBy { it.tag }
}.getOrDefault(emptyMap())

/** The device's push token from Firebase Messaging, or null when it has none. */
internal suspend fun fetchPushToken(): String? = suspendCoroutine { cont ->
    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        cont.resume(if (task.isSuccessful) task.result else null)
    }
}
