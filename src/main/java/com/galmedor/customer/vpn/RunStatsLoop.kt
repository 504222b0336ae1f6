/*
 * While the VPN stays connected, polls per-UID traffic counters every three seconds, writes totals
 * and speeds into the service's shared stats, then refreshes the notification. Public IP and city
 * lookups run alongside in child coroutines. coroutineScope returns only after the loop ends and
 * both children finish.
 */
package com.galmedor.customer.vpn

import android.net.TrafficStats
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun GalmeDorVpnService.runStatsLoop(
    uid: Int,
    startUpload: Long,
    startDownload: Long
) = coroutineScope {
    var lastUp = startUpload
    var lastDown = startDownload
    val pollIntervalMs = 3_000L
    launch {
        updatePublicIp()
    }
    launch {
        updateCity()
    }
    // Ends on cancellation or as soon as the shared state leaves CONNECTED.
    while (isActive && GalmeDorVpnService._state.value == GalmeDorVpnService.VpnState.CONNECTED) {
        delay(pollIntervalMs)
        // Negative counter values, such as an unsupported reading, are clamped to zero.
        val up = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0)
        val down = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0)
        // Totals since connect, speeds in bytes per second over the last interval.
        GalmeDorVpnService._stats.value = GalmeDorVpnService._stats.value.copy(
            uploadTotalBytes = (up - startUpload).coerceAtLeast(0),
            downloadTotalBytes = (down - startDownload).coerceAtLeast(0),
            uploadSpeedBps = ((up - lastUp) * 1000 / pollIntervalMs).coerceAtLeast(0),
            downloadSpeedBps = ((down - lastDown) * 1000 / pollIntervalMs).coerceAtLeast(0)
        )
        // These become the baseline for the next speed: 300000 new bytes over 3000 ms gives 100000
        // B/s.
        lastUp = up
        lastDown = down
        updateNotification()
    }
}
