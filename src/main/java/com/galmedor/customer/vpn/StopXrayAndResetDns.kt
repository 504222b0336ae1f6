/*
 * Stops Xray, then resets DNS; each failure is swallowed, so the reset always runs.
 */
package com.galmedor.customer.vpn

import libXray.LibXray

internal fun stopXrayAndResetDns() {
    runCatching { VpnCore.stopXray() }
    runCatching { LibXray.resetDNS() }
}
