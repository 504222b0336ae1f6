/*
 * Forwards its arguments in the same order to runPing, which receives the account, server list,
 * pinging flag and ping result states with the token.
 */
package com.galmedor.customer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galmedor.customer.api.Subscription
import com.galmedor.customer.vpn.PingResult
import com.galmedor.customer.vpn.ServerEntry

/**
 * Returns whatever runPing returns.
 */
internal suspend fun runPingJob(
    context: Context,
    serversLoadFailedFmt: String,
    accountState: MutableState<Subscription?>,
    serversState: MutableState<List<ServerEntry>>,
    pingingState: MutableState<Boolean>,
    pingResultsState: MutableState<Map<String, PingResult>>,
    token: String
) = runPing(context, serversLoadFailedFmt, accountState, serversState, pingingState, pingResultsState, token)
