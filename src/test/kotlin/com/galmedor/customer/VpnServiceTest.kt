/*
 * Tests GalmeDorVpnService and VpnCore under Robolectric, with ShadowVpnBuilder and
 * UidTrafficShadow in place. connect starts the service for a subscription on the test backend and
 * delivers it. Tests then poll the service's state, stats and lastError, read LibXray's running
 * config and the last tunnel built, and fire notification actions as a tap would. Private helpers
 * in VpnCore and the service are reached by reflection. setUp clears prefs and brings the VPN down
 * before each test, so no test sees another's connection.
 */
package com.galmedor.customer

import android.app.NotificationManager
import android.content.pm.PackageInfo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galmedor.customer.data.AppPrefs
import com.galmedor.customer.data.SplitTunnelMode
import com.galmedor.customer.vpn.GalmeDorVpnService
import com.galmedor.customer.vpn.GalmeDorVpnService.VpnState
import com.galmedor.customer.vpn.VpnCore
import com.galmedor.phone.ShadowVpnBuilder
import com.galmedor.phone.deliverStartedServices
import kotlinx.coroutines.runBlocking
import libXray.LibXray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowVpnBuilder::class, UidTrafficShadow::class])
class VpnServiceTest {
    /**
     * A getter, so the URL is read only when a test runs, after setUp has pointed the app at the
     * server.
     */
    private val aliSub get() = server.subUrl("ali-main")
    /**
     * The preferred-server key joins protocol, host and port with pipes, naming a server in this
     * subscription.
     */
    private val nl1 = "trojan|nl1.galmedor.test|24432"

    @Before
    fun setUp() = freshApp()

    private fun connect(subUrl: String = aliSub, preferred: String? = nl1) {
        GalmeDorVpnService.start(context, subUrl, preferred)
        deliverStartedServices()
    }

    /**
     * The last posted notification. The service replaces its notification as the state changes, so
     * the last one is the current one.
     */
    private fun notification() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.last()

    /** Fires one of the notification's actions, as a tap on it would. */
    private fun tap(action: String) {
        // CONNECTED comes just before the connected notification replaces the connecting one.
        eventually(what = "$action in the notification") { notification().actions.orEmpty().any { shadowOf(it.actionIntent).savedIntent.action == action } }
        // Sending the PendingIntent queues a service start carrying the action. Delivery then runs
        // it.
        notification().actions.first { shadowOf(it.actionIntent).savedIntent.action == action }.actionIntent.send()
        deliverStartedServices()
    }

    /**
     * Stops the engine through LibXray directly, so the service finds the engine stopped without
     * having asked for it.
     */
    private fun engineStoppedBehindTheServicesBack() =
        LibXray.invoke(JSONObject().put("method", "stopXray").toString())

    @Test
    fun connectsWithThePreferredServerFirstAndShowsStats() {
        connect()
        eventually(what = "CONNECTED") { GalmeDorVpnService.state.value == VpnState.CONNECTED }
        // The preferred server connects even though Germany 1 comes first in the subscription.
        assertEquals("Netherlands 1", GalmeDorVpnService.connectedServerName.value)
        val outbounds = JSONObject(LibXray.runningConfig!!).getJSONArray("outbounds")
        // This subscription yields four outbounds, the first being the preferred server's trojan
        // one.
        assertEquals(4, outbounds.length())
        assertEquals("trojan", outbounds.getJSONObject(0).getString("protocol"))
        assertEquals(listOf("::/0", "0.0.0.0/0"), ShadowVpnBuilder.lastTun!!.routes.sorted().reversed())

        // Worked numbers: 6144 bytes up shows as 2048 B/s, and 9 MiB down shows as 3.0 MB/s, so
        // totals and speeds differ by a factor of three.
        UidTrafficShadow.tx = 3 * 2048
        UidTrafficShadow.rx = 3 * 3 * 1024 * 1024
        // The loop posts the notification just after it sets the stats.
        eventually(what = "stats in the notification") {
            // Waits for both the IP lookup and the formatted speeds: 2048 becomes "2.0 KB/s" and
            // 3145728 becomes "3.0 MB/s".
            GalmeDorVpnService.stats.value.let { it.ip != null && it.city != null } && shadowOf(notification()).contentText == "↑ 2.0 KB/s   ↓ 3.0 MB/s"
        }
        val stats = GalmeDorVpnService.stats.value
        assertEquals(6144L, stats.uploadTotalBytes)
        assertEquals(2048L, stats.uploadSpeedBps)
        assertEquals("127.0.0.1", stats.ip)
        assertEquals("Frankfurt", stats.city)
        // While connected, the notification offers exactly pause and disconnect, in that order.
        assertEquals(listOf(GalmeDorVpnService.ACTION_PAUSE, GalmeDorVpnService.ACTION_DISCONNECT), notification().actions.map { shadowOf(it.actionIntent).savedIntent.action })
    }

    @Test
    fun subscriptionsWithoutServersOrUnreachableEndDisconnected() {
        // One URL the backend doesn't serve, and one subscription with no servers. Each must set
        // lastError and end DISCONNECTED, and both run back to back without a reset.
        for (subUrl in listOf(server.subUrl("missing"), server.subUrl("empty-sub"))) {
            connect(subUrl)
            eventually(what = "lastError") { GalmeDorVpnService.lastError.value != null }
            eventually(what = "DISCONNECTED") { GalmeDorVpnService.state.value == VpnState.DISCONNECTED }
        }
        // A blank one reports ERROR and stops the service (whose onDestroy then disconnects).
        GalmeDorVpnService.start(context, " ", null)
        // Takes the start intent by hand instead of delivering it, keeping the service instance
        // for the stop checks below.
        val intent = shadowOf(context as android.app.Application).nextStartedService
        // startCommand(0, 1) passes flags 0 and start id 1, running onStartCommand synchronously
        // on the created service.
        val service = org.robolectric.Robolectric.buildService(GalmeDorVpnService::class.java, intent).create().startCommand(0, 1).get()
        assertEquals(VpnState.ERROR, GalmeDorVpnService.state.value)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Started with startForegroundService, it must still go to the foreground before it stops.
        assertTrue(shadowOf(service).lastForegroundNotification != null)
    }

    @Test
    fun pausesResumesAndDisconnectsFromTheNotification() {
        connect()
        eventually(what = "CONNECTED") { GalmeDorVpnService.state.value == VpnState.CONNECTED }
        tap(GalmeDorVpnService.ACTION_PAUSE)
        assertEquals(VpnState.PAUSED, GalmeDorVpnService.state.value)
        // Pause stops the engine but leaves LibXray's DNS server set, as the next line checks.
        eventually(what = "engine stopped") { LibXray.runningConfig == null }
        assertTrue(LibXray.dnsServer != null)
        tap(GalmeDorVpnService.ACTION_RESUME)
        eventually(what = "resumed") { GalmeDorVpnService.state.value == VpnState.CONNECTED && LibXray.runningConfig != null }
        // Connecting while paused builds a new tunnel, and the held one is closed.
        tap(GalmeDorVpnService.ACTION_PAUSE)
        eventually(what = "engine stopped again") { LibXray.runningConfig == null }
        // Keeps the descriptor of the tunnel held during the pause. The new connect must build a
        // different one and close this one.
        val held = ShadowVpnBuilder.lastTun!!.fd
        connect()
        eventually(what = "connected anew") { GalmeDorVpnService.state.value == VpnState.CONNECTED && ShadowVpnBuilder.lastTun!!.fd !== held }
        // Reading fd from the held descriptor now fails, which shows that it was closed.
        assertTrue(runCatching { held.fd }.isFailure)
        tap(GalmeDorVpnService.ACTION_DISCONNECT)
        assertEquals(VpnState.DISCONNECTED, GalmeDorVpnService.state.value)
        // Disconnect, unlike pause, also clears LibXray's DNS server.
        eventually(what = "DNS reset") { LibXray.runningConfig == null && LibXray.dnsServer == null }
    }

    @Test
    fun killSwitchRestartsTheEngineOrDisconnectsWhenOff() {
        connect()
        eventually(what = "CONNECTED") { GalmeDorVpnService.state.value == VpnState.CONNECTED }
        engineStoppedBehindTheServicesBack()
        // With the kill switch on, as it is by default, an engine that stops unasked is restarted
        // and the state stays CONNECTED.
        eventually(what = "restart") { LibXray.runningConfig != null && GalmeDorVpnService.state.value == VpnState.CONNECTED }

        // With the kill switch off, the same stop disconnects, and lastError holds the service's
        // fixed disconnect text.
        runBlocking { AppPrefs.setKillSwitch(context, false) }
        engineStoppedBehindTheServicesBack()
        eventually(what = "DISCONNECTED") { GalmeDorVpnService.state.value == VpnState.DISCONNECTED }
        assertEquals("اتصال قطع شد", GalmeDorVpnService.lastError.value)
    }

    @Test
    fun thePublicIpComesFromTheFirstHostToAnswerWhileAnotherIsSilent() {
        // A listening socket that never accepts or answers. Requests to it connect through the
        // backlog and then hang reading.
        java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty("galmedor.ipCheckUrls", "http://127.0.0.1:${silent.localPort}/ip,${server.baseUrl}/ip")
            // The service is built but not created or started, and fetchPublicIpFast is called on
            // it as a plain object.
            val service = org.robolectric.Robolectric.buildService(GalmeDorVpnService::class.java).get()
            val start = System.currentTimeMillis()
            // The silent URL is listed first, so answering in time means the hosts are queried
            // concurrently rather than one after another.
            assertEquals("127.0.0.1", runBlocking { service.fetchPublicIpFast() })
            // The silent host holds its connection until the 5 s read timeout; the answer doesn't wait for it.
            assertTrue(System.currentTimeMillis() - start < 3000)
        }
    }

    @Test
    fun splitTunnelModesChooseTheTunnelsApps() {
        // Only the browser package is installed; the other chosen package is not, and no mode
        // passes it to the tunnel.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.browser" })
        runBlocking { AppPrefs.setSplitTunnelApps(context, setOf("org.example.browser", "org.example.missing")) }
        for (mode in SplitTunnelMode.values()) {
            runBlocking { AppPrefs.setSplitTunnelMode(context, mode) }
            connect()
            eventually(what = "CONNECTED in $mode") { GalmeDorVpnService.state.value == VpnState.CONNECTED }
            val tun = ShadowVpnBuilder.lastTun!!
            // Expected allowed and disallowed lists per mode. Allow-only adds the app's own
            // package after the chosen one. Block lists only the installed chosen app. Off sets
            // neither.
            val expected = when (mode) {
                SplitTunnelMode.OFF -> emptyList<String>() to emptyList()
                SplitTunnelMode.ALLOW_ONLY -> listOf("org.example.browser", context.packageName) to emptyList()
                SplitTunnelMode.BLOCK -> emptyList<String>() to listOf("org.example.browser")
            }
            assertEquals(expected, tun.allowedApps to tun.disallowedApps)
            // Stops after each mode so the next one builds a fresh tunnel.
            GalmeDorVpnService.stop(context)
            deliverStartedServices()
        }
    }

    @Test
    fun pingReachesListeningServersThroughTheDnsSetting() {
        val text = runBlocking { com.galmedor.customer.api.SubscriptionClient.fetchConfigLinks(aliSub).getOrThrow() }
        val servers = VpnCore.parseServers(text).getOrThrow()
        assertEquals(listOf("Germany 1", "Netherlands 1", "Turkey 1", "Finland 1"), servers.map { it.rawName })
        val pings = runBlocking { VpnCore.pingServers(servers, timeoutMs = 1000) }
        // Three servers listen on the backend and the fourth does not. A failed ping reports a
        // delay of -1.
        assertEquals(listOf(true, true, true, false), pings.map { it.success })
        assertTrue(pings[0].delayMs >= 0)
        assertEquals(-1L, pings[3].delayMs)
    }

    /**
     * Calls VpnCore's private extractEndpoint by reflection, passing the VpnCore object itself as
     * the receiver.
     */
    private fun endpoint(settings: String): Any? = VpnCore::class.java.getDeclaredMethod("extractEndpoint", JSONObject::class.java)
        .apply { isAccessible = true }.invoke(VpnCore, JSONObject(settings))

    @Test
    fun endpointsComeFromVnextServersOrDeeper() {
        // vnext wins over servers, an empty address falls through to servers, an endpoint nested
        // one level inside peers is found, and port 0 gives null.
        assertEquals("a" to 1, endpoint("""{"vnext":[{"address":"a","port":1}],"servers":[{"address":"b","port":2}]}"""))
        assertEquals("b" to 2, endpoint("""{"vnext":[{"address":"","port":1}],"servers":[{"address":"b","port":2}]}"""))
        assertEquals("c" to 3, endpoint("""{"peers":[{"x":{"address":"c","port":3}}]}"""))
        assertNull(endpoint("""{"peers":[{"address":"d","port":0}]}"""))
    }

    /**
     * Reflective call to parseDnsResponseForA, passing the whole array's size as the length and
     * the query id to match.
     */
    private fun parseA(reply: ByteArray, id: Int): Any? = VpnCore::class.java
        .getDeclaredMethod("parseDnsResponseForA", ByteArray::class.java, Int::class.java, Int::class.java)
        .apply { isAccessible = true }.invoke(VpnCore, reply, reply.size, id)

    @Test
    fun dnsRepliesGiveTheFirstARecordOfTheMatchingId() {
        // A reply built by hand: header, question, a CNAME answer, then an A answer. The parser
        // must step past the CNAME to reach 10.1.2.3.
        val header = byteArrayOf(0x12, 0x34, 0x81.toByte(), 0x80.toByte(), 0, 1, 0, 2, 0, 0, 0, 0)
        val question = byteArrayOf(1, 'a'.code.toByte(), 0, 0, 1, 0, 1)
        val cname = byteArrayOf(0xC0.toByte(), 12, 0, 5, 0, 1, 0, 0, 0, 60, 0, 2, 0xC0.toByte(), 12)
        val a = byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 10, 1, 2, 3)
        val reply = header + question + cname + a
        assertEquals("10.1.2.3", (parseA(reply, 0x1234) as java.net.InetAddress).hostAddress)
        // An id that differs from the query's gives null.
        assertNull(parseA(reply, 0x1235))
        // Cutting the last two bytes leaves the A record short, so null comes back rather than a
        // partial address.
        assertNull(parseA(reply.copyOf(reply.size - 2), 0x1234))
    }

    @Test
    fun speedsAreShownTruncatedToOneDecimal() {
        val service = org.robolectric.Robolectric.buildService(GalmeDorVpnService::class.java).get()
        // formatBps is private, so it is fetched by reflection and invoked on a built service.
        val format = GalmeDorVpnService::class.java.getDeclaredMethod("formatBps", Long::class.java).apply { isAccessible = true }
        // Speeds are truncated, not rounded: 1638 B/s is 1.599… KB/s yet shows as 1.5, and 1023
        // stays in bytes because it is under 1024.
        assertEquals(listOf("1023 B/s", "1.5 KB/s", "1.5 KB/s", "2.0 MB/s"),
            listOf(1023L, 1536L, 1638L, 2L * 1024 * 1024).map { format.invoke(service, it) })
    }
}
