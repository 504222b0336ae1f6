package com.galmedor.customer.ui

import com.galmedor.customer.vpn.GalmeDorVpnService

/**
 * True only for DISCONNECTED; every other VPN state yields false.
 */
fun vpnDisconnectedCheck(state: GalmeDorVpnService.VpnState): Boolean = state == GalmeDorVpnService.VpnState.DISCONNECTED
