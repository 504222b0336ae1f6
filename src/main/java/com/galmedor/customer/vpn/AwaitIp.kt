/*
 * Suspends until the deferred holds an IP string, then returns it.
 */
package com.galmedor.customer.vpn

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitIp(result: CompletableDeferred<String>): String =
    result.await()
