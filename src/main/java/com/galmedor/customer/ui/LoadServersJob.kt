/*
 * Adapts loadServers to a parameter order with the subscription first, forwarding the context,
 * scope, message format, token and every state holder unchanged.
 */
package com.galmedor.customer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galmedor.customer.api.Subscription
import com.galmedor.customer.vpn.PingResult
import com.galmedor.customer.vpn.ServerEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The subscription moves to loadServers' second-to-last position, followed by a constant true that
 * callers of this wrapper cannot change.
 */
internal suspend fun loadServersJob(
    subscription: Subscription,
    context: Context,
    scope: CoroutineScope,
    serversLoadFailedFmt: String,
    token: String,
    serversState: MutableState<List<ServerEntry>>,
    serversErrorState: MutableState<String>,
    pingResultsState: MutableState<Map<String, PingResult>>,
    pingJobState: MutableState<Job?>,
    accountState: MutableState<Subscription?>,
    pingingState: MutableState<Boolean>
) = loadServers(context, scope, serversLoadFailedFmt, token, serversState, serversErrorState, pingResultsState, pingJobState, accountState, pingingState, subscription, true)
