/*
 * Stores a fetched city in shared stats; null keeps the previous city.
 */
package com.galmedor.customer.vpn

internal fun GalmeDorVpnService.updateCity() {
    val city = fetchCity()
    if (city != null) GalmeDorVpnService._stats.value = GalmeDorVpnService._stats.value.copy(city = city)
}
