/*
 * Writes the fast IP lookup's result into shared stats, replacing the earlier value.
 */
package com.galmedor.customer.vpn

internal suspend fun GalmeDorVpnService.updatePublicIp() {
    val ip = fetchPublicIpFast()
    GalmeDorVpnService._stats.value = GalmeDorVpnService._stats.value.copy(ip = ip)
}
