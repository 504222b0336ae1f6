/*
 * Stops Xray, ignoring failure, and leaves DNS untouched.
 */
package com.galmedor.customer.vpn

internal fun stopXrayForPause() {
    runCatching { VpnCore.stopXray() }
}
