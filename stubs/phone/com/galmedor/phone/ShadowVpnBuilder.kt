// Stand-in for the phone's TUN device: under Robolectric VpnService.Builder can neither add addresses
// nor hand out a TUN. This shadow keeps what the service asks for and establish() hands out a
// descriptor (a scratch file); robolectric.properties loads it for the tests and the start.
package com.galmedor.phone

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** What one established tunnel was built with. */
data class Tun(
    val session: String?,
    val addresses: List<String>,
    val routes: List<String>,
    val dnsServers: List<String>,
    val allowedApps: List<String>,
    val disallowedApps: List<String>,
    val fd: ParcelFileDescriptor,
)

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private var session: String? = null
    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dnsServers = mutableListOf<String>()
    private val allowed = mutableListOf<String>()
    private val disallowed = mutableListOf<String>()

    @Implementation
    fun setSession(name: String): VpnService.Builder = builder.also { session = name }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = builder

    /** As on a phone, an app that is not installed throws NameNotFoundException. */
    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder =
        builder.also { allowed += installed(packageName) }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder =
        builder.also { disallowed += installed(packageName) }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val device = File.createTempFile("tun", ".dev")
        val fd = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
        lastTun = Tun(session, addresses.toList(), routes.toList(), dnsServers.toList(), allowed.toList(), disallowed.toList(), fd)
        return fd
    }

    private fun installed(packageName: String): String =
        packageName.also { RuntimeEnvironment.getApplication().packageManager.getPackageInfo(it, 0) }

    companion object {
        /** The tunnel most recently handed out, or null before any. */
        @Volatile
        var lastTun: Tun? = null
    }
}
