/*
 * Fetches an IP from the URL and completes the deferred only when that succeeds.
 */
package com.galmedor.customer.vpn

import kotlinx.coroutines.CompletableDeferred

internal fun completeWithIp(
    result: CompletableDeferred<String>,
    service: GalmeDorVpnService,
    url: String
) {
    // A thrown error or null result leaves the deferred open; once completed, later values are
    // ignored.
    runCatching { service.fetchIpFrom(url) }.getOrNull()?.let(result::complete)
}
