/*
 * Lets Xray's dialer protect a socket through the service, narrowing the Long descriptor to Int.
 */
package com.galmedor.customer.vpn

import libXray.DialerController

internal class VpnDialerController(private val service: GalmeDorVpnService) : DialerController {
    override fun protectFd(fd: Long): Boolean = service.protect(fd.toInt())
}
