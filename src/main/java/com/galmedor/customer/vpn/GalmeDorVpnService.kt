package com.galmedor.customer.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.IpPrefix
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.galmedor.customer.MainActivity
import com.galmedor.customer.R
import com.galmedor.customer.api.SubscriptionClient
import com.galmedor.customer.data.AppPrefs
import com.galmedor.customer.data.SplitTunnelMode

import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import libXray.LibXray

import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground VPN client: owns the TUN fd and runs the networking core through
 * [VpnCore] (libXray). Bandwidth is measured as per-UID traffic deltas.
 *
 * Kill switch: while the proxy is up we poll [VpnCore.getXrayState]; when it dies without an
 * intentional stop and the kill switch is on, the TUN stays up (blocking all traffic → fail
 * closed) and the proxy is restarted up to MAX_RECONNECT_ATTEMPTS times. With the kill
 * switch off the tunnel is torn down.
 */
class GalmeDorVpnService : VpnService() {

    /**
     * BLOCKED means the kill switch is holding the TUN up while the engine is down, so traffic is
     * dropped rather than sent direct.
     */
    enum class VpnState { DISCONNECTED, CONNECTING, CONNECTED, BLOCKED, PAUSED, ERROR }

    data class ConnectionStats(
        val ip: String? = null,
        val city: String? = null,
        val uploadTotalBytes: Long = 0,
        val downloadTotalBytes: Long = 0,
        val uploadSpeedBps: Long = 0,
        val downloadSpeedBps: Long = 0,
    )

    companion object {
        const val ACTION_CONNECT = "com.galmedor.customer.vpn.CONNECT"
        const val ACTION_DISCONNECT = "com.galmedor.customer.vpn.DISCONNECT"
        const val ACTION_PAUSE = "com.galmedor.customer.vpn.PAUSE"
        const val ACTION_RESUME = "com.galmedor.customer.vpn.RESUME"
        const val EXTRA_SUB_URL = "sub_url"
        const val EXTRA_PREFERRED_TAG = "preferred_tag"

        // Proxy sharing. When true, adds a SOCKS5 inbound (port 10808, no auth) and an HTTP
        // inbound (port 10809) so peers on the same network can use this device's tunnel.
        private const val PROXY_SHARE_FEATURE_ENABLED = false
        const val PROXY_SHARE_SOCKS_PORT = 10808
        const val PROXY_SHARE_HTTP_PORT = 10809
        const val PROXY_SHARE_USER = "galmedor"

        /**
         * These flows live in the companion, so the UI can observe them without binding, and they
         * keep their last values after the service is destroyed.
         */
        internal val _state = MutableStateFlow(VpnState.DISCONNECTED)
        val state: StateFlow<VpnState> = _state
        private val _lastError = MutableStateFlow<String?>(null)
        val lastError: StateFlow<String?> = _lastError
        internal val _stats = MutableStateFlow(ConnectionStats())
        val stats: StateFlow<ConnectionStats> = _stats
        // Display name of the currently picked/connected outbound (null when down).
        private val _connectedServerName = MutableStateFlow<String?>(null)
        val connectedServerName: StateFlow<String?> = _connectedServerName
        // Stable identity key of the server backing the current (or joining) connection
        // (null when down).
        private val _connectedServerKey = MutableStateFlow<String?>(null)
        val connectedServerKey: StateFlow<String?> = _connectedServerKey

        // Set while an instance is alive (onCreate/onDestroy) so outbound sockets can be
        // protect()ed from outside the service.
        @Volatile
        private var liveInstance: GalmeDorVpnService? = null

        /**
         * protect() keeps the socket's traffic off the tunnel. This returns false when no instance
         * is alive or protect throws, and the socket is then left unprotected.
         */
        fun protectSocket(socket: Socket): Boolean =
            runCatching { liveInstance?.protect(socket) ?: false }.getOrDefault(false)

        fun protectSocket(socket: DatagramSocket): Boolean =
            runCatching { liveInstance?.protect(socket) ?: false }.getOrDefault(false)

        fun start(context: Context, subUrl: String, preferredTag: String? = null) {
            val intent = Intent(context, GalmeDorVpnService::class.java)
                .setAction(ACTION_CONNECT)
                .putExtra(EXTRA_SUB_URL, subUrl)
                .putExtra(EXTRA_PREFERRED_TAG, preferredTag)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.startService(
                Intent(context, GalmeDorVpnService::class.java)
                    .setAction(ACTION_DISCONNECT)
            )
        }

        fun pause(context: Context) {
            context.startService(
                Intent(context, GalmeDorVpnService::class.java)
                    .setAction(ACTION_PAUSE)
            )
        }

        fun resume(context: Context) {
            context.startService(
                Intent(context, GalmeDorVpnService::class.java)
                    .setAction(ACTION_RESUME)
            )
        }

        private const val CHANNEL_ID = "galmedor_vpn"
        private const val NOTIFICATION_ID = 1
        private const val WATCHDOG_INTERVAL_MS = 8000L
        private const val IP_CHECK_TIMEOUT_MS = 5000L
        // Auto-reconnect attempts after an unintentional failure before giving up and
        // staying blocked.
        private const val MAX_RECONNECT_ATTEMPTS = 5
        // Queried concurrently (the fastest answer is taken); only plain-text echo-IP
        // endpoints so no JSON parsing is needed here. The JVM property galmedor.ipCheckUrls
        // (comma separated) replaces them.
        private val IP_CHECK_URLS get() = System.getProperty("galmedor.ipCheckUrls")?.split(",") ?: listOf(
            "https://api.ipify.org",
            "https://icanhazip.com",
            "https://ifconfig.me/ip",
            "https://ident.me",
        )

        // Queried in order; first non-blank "city" wins. The JVM property galmedor.geoUrls
        // (comma separated) replaces them.
        private val GEO_URLS get() = System.getProperty("galmedor.geoUrls")?.split(",") ?: listOf(
            "https://ipwho.is/",
            "https://ipapi.co/json/",
        )

        // Private/LAN IPv4 ranges kept outside the tunnel when sharing is on, so traffic
        // to them goes over the underlying network instead of being captured by the TUN.
        private val PRIVATE_LAN_RANGES = listOf(
            "10.0.0.0" to 8,
            "172.16.0.0" to 12,
            "192.168.0.0" to 16,
            "169.254.0.0" to 16, // link-local / APIPA
        )

        // IPv4 space minus PRIVATE_LAN_RANGES as minimal CIDR blocks. The fallback for
        // Android < 13, which lacks VpnService.Builder.excludeRoute. Regenerate if
        // PRIVATE_LAN_RANGES ever changes.
        private val PUBLIC_IPV4_MINUS_PRIVATE: List<Pair<String, Int>> = listOf(
            "0.0.0.0" to 5,
            "8.0.0.0" to 7,
            "11.0.0.0" to 8,
            "12.0.0.0" to 6,
            "16.0.0.0" to 4,
            "32.0.0.0" to 3,
            "64.0.0.0" to 2,
            "128.0.0.0" to 3,
            "160.0.0.0" to 5,
            "168.0.0.0" to 8,
            "169.0.0.0" to 9,
            "169.128.0.0" to 10,
            "169.192.0.0" to 11,
            "169.224.0.0" to 12,
            "169.240.0.0" to 13,
            "169.248.0.0" to 14,
            "169.252.0.0" to 15,
            "169.255.0.0" to 16,
            "170.0.0.0" to 7,
            "172.0.0.0" to 12,
            "172.32.0.0" to 11,
            "172.64.0.0" to 10,
            "172.128.0.0" to 9,
            "173.0.0.0" to 8,
            "174.0.0.0" to 7,
            "176.0.0.0" to 4,
            "192.0.0.0" to 9,
            "192.128.0.0" to 11,
            "192.160.0.0" to 13,
            "192.169.0.0" to 16,
            "192.170.0.0" to 15,
            "192.172.0.0" to 14,
            "192.176.0.0" to 12,
            "192.192.0.0" to 10,
            "193.0.0.0" to 8,
            "194.0.0.0" to 7,
            "196.0.0.0" to 6,
            "200.0.0.0" to 5,
            "208.0.0.0" to 4,
            "224.0.0.0" to 3,
        )
    }

    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())
    private var connectJob: Job? = null
    private var statsJob: Job? = null
    private var watchdogJob: Job? = null
    // @Volatile: written by the connect coroutine (assign/close) and read from other threads.
    @Volatile
    private var tunFd: ParcelFileDescriptor? = null
    private var lastConfigJson: String? = null
    // Set before an intentional disconnect so the watchdog bails out instead of
    // reconnecting a proxy the user asked to stop.
    private var userInitiatedStop = false

    override fun onCreate() {
        super.onCreate()
        liveInstance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("GalmeDorVpn", "onStartCommand action=${intent?.action}")
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                userInitiatedStop = true
                disconnect()
            }
            ACTION_PAUSE -> pause()
            ACTION_RESUME -> resume()
            ACTION_CONNECT -> {
                val subUrl = intent.getStringExtra(EXTRA_SUB_URL)
                val preferredTag = intent.getStringExtra(EXTRA_PREFERRED_TAG)
                // A missing or blank subscription URL cannot be connected, so the service reports
                // ERROR and stops, going to the foreground first as startForegroundService requires.
                if (subUrl.isNullOrBlank()) {
                    _state.value = VpnState.ERROR
                    startForeground(NOTIFICATION_ID, buildNotification())
                    stopSelf()
                } else {
                    userInitiatedStop = false
                    connect(subUrl, preferredTag)
                }
            }
        }
        // START_NOT_STICKY: a sticky restart would redeliver a null intent with no extras.
        return START_NOT_STICKY
    }

    private fun connect(subUrl: String, preferredTag: String?) {
        // A second CONNECT while connecting or connected is ignored, including its preferredTag.
        if (_state.value == VpnState.CONNECTING || _state.value == VpnState.CONNECTED) return
        _lastError.value = null
        _state.value = VpnState.CONNECTING
        // A service started with startForegroundService must call startForeground promptly, so
        // this happens before any network work.
        startForeground(NOTIFICATION_ID, buildNotification())
        serviceScope.launch {
            // Remember the last connection the user asked for.
            runCatching { AppPrefs.saveLastConnection(this@GalmeDorVpnService, subUrl, preferredTag) }
        }
        connectJob = serviceScope.launch {
            runCatching { buildAndRunXray(subUrl, preferredTag) }
                .onFailure { e ->
                    if (e is CancellationException) return@onFailure
                    Log.e("GalmeDorVpn", "connect failed", e)
                    // Falls back to the exception class name when there is no message.
                    _lastError.value = e.message ?: e.javaClass.simpleName ?: "خطای نامشخص"
                    _state.value = VpnState.ERROR
                    // disconnect() ends in DISCONNECTED, so ERROR is only seen briefly; the
                    // message stays in lastError, which disconnect() does not clear.
                    disconnect()
                }
        }
    }

    @Suppress("RedundantSuspendModifier")
    private suspend fun isProxyShareEnabled(): Boolean = PROXY_SHARE_FEATURE_ENABLED

    private suspend fun buildAndRunXray(subUrl: String, preferredTag: String?) {
        // Build outbounds for every server, with the preferred one first.
        val raw = SubscriptionClient.fetchConfigLinks(subUrl).getOrThrow()
        var servers = VpnCore.parseServers(raw).getOrThrow()
        if (servers.isEmpty()) throw IllegalStateException("هیچ سروری توی اشتراک پیدا نشد")
        if (preferredTag != null) {
            // true sorts above false and the sort is stable, so a matching server moves to the
            // front and the rest keep their subscription order; with no match the order is
            // unchanged.
            servers = servers.sortedByDescending { it.identityKey == preferredTag }
        }

        // The displayed name and key are those of the first server, which is also the first
        // outbound in the array handed to the engine.
        _connectedServerName.value = servers.firstOrNull()?.rawName
        _connectedServerKey.value = servers.firstOrNull()?.identityKey

        val outbounds = JSONArray()
        for (server in servers) {
            outbounds.put(server.outbound)
        }

        // Checked before establish() so a disconnect during the subscription fetch never produces
        // a TUN fd.
        coroutineContext.ensureActive()

        // Build the TUN interface, split-tunneled per user prefs.
        val builder = Builder()
            .setSession("GalmeDor")
            .addAddress("10.10.14.1", 30)
            // IPv6 catch-all so dual-stack sites don't fall back to the ISP's IPv6 while
            // only IPv4 is tunneled. No IPv6 address is assigned, so those v6 flows are
            // blackholed (fail closed) rather than leaking out un-tunneled.
            .addRoute("::", 0)
            .addDnsServer("8.8.8.8")
            .addDnsServer("1.1.1.1")
            .setMtu(1500)
        if (isProxyShareEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Sharing ON: keep private/LAN traffic on the physical network so other
            // devices can still reach this device. Android 13+ (API 33) lets us exclude
            // the private ranges directly.
            builder.addRoute("0.0.0.0", 0)
            // Each range is excluded on its own, so one that fails is skipped and the others still
            // apply.
            for ((address, prefix) in PRIVATE_LAN_RANGES) {
                runCatching {
                    builder.excludeRoute(
                        IpPrefix(InetAddress.getByName(address), prefix),
                    )
                }
            }
        } else if (isProxyShareEnabled()) {
            // Pre-Android-13 fallback: no excludeRoute, so enumerate all IPv4 space
            // minus the private ranges instead of one 0.0.0.0/0.
            for ((address, prefix) in PUBLIC_IPV4_MINUS_PRIVATE) {
                // A route that fails to add is skipped; the remaining blocks still go through the
                // tunnel.
                runCatching { builder.addRoute(address, prefix) }
            }
        } else {
            // Sharing OFF: route all IPv4 traffic through the tunnel (0.0.0.0/0).
            builder.addRoute("0.0.0.0", 0)
        }
        applySplitTunneling(builder)
        // establish() returns null when the app is not prepared as the VPN app; that becomes an
        // ERROR through connect().
        val fd = builder.establish() ?: throw IllegalStateException("ساخت تونل VPN ناموفق بود")
        // A connect from PAUSED or BLOCKED replaces a TUN that is still held; that one is closed.
        runCatching { tunFd?.close() }
        tunFd = fd

        // From here on we hold a live TUN fd. If anything below throws or the coroutine is
        // cancelled, the catch stops the engine and closes the fd so it can't leak.
        try {
            coroutineContext.ensureActive()
            // Register the dialer + listener controllers libXray uses to protect its
            // sockets, and point its DNS at 8.8.8.8:53.
            val dialerController = VpnDialerController(this@GalmeDorVpnService)
            LibXray.registerDialerController(dialerController)
            LibXray.registerListenerController(dialerController)
            // A DNS setup failure is not fatal; the connect carries on.
            runCatching { LibXray.setDNS(dialerController, "8.8.8.8:53") }

            val inbounds = JSONArray().put(
                JSONObject()
                    .put("port", 0)
                    .put("protocol", "tun")
                    .put(
                        "settings", JSONObject()
                            .put("name", "tun0")
                            .put("mtu", 1500),
                    ),
            )
            if (isProxyShareEnabled()) {
                // Local SOCKS5 + HTTP inbounds so peers can use this tunnel.
                inbounds.put(
                    JSONObject()
                        .put("listen", "0.0.0.0")
                        .put("port", PROXY_SHARE_SOCKS_PORT)
                        .put("protocol", "socks")
                        .put("settings", JSONObject().put("auth", "noauth").put("udp", true)),
                )
                inbounds.put(
                    JSONObject()
                        .put("listen", "0.0.0.0")
                        .put("port", PROXY_SHARE_HTTP_PORT)
                        .put("protocol", "http")
                        .put("settings", JSONObject()),
                )
            }
            val config = JSONObject().apply {
                // The engine reads the TUN from this fd number rather than opening its own, so the
                // fd must stay open, and owned by tunFd, for as long as the engine runs.
                put("env", JSONObject().put("xray.tun.fd", fd.fd.toString()))
                put("inbounds", inbounds)
                put("outbounds", outbounds)
            }
            // The saved JSON carries this fd's number under "xray.tun.fd", so it is only valid
            // while this same tunFd stays open; disconnect() clears both together, and resume and
            // the watchdog reuse it only while the fd is still held.
            lastConfigJson = config.toString()

            coroutineContext.ensureActive()
            VpnCore.runXray(config.toString()).getOrThrow()
            // A cancellation that arrived while the engine was starting is caught here, so the
            // catch below stops the engine instead of leaving it running with no owner.
            coroutineContext.ensureActive()
            _state.value = VpnState.CONNECTED
            // Called again to replace the CONNECTING notification with the connected one.
            startForeground(NOTIFICATION_ID, buildNotification())
            startStatsLoop()
            startWatchdog()
            notifyConnectedFeedback()
        } catch (t: Throwable) {
            // Engine isn't running yet (or was just torn down at a cancellation point) --
            // stop it defensively, then release the fd so it can't leak into the next connect.
            // disconnect() already nulled tunFd if it beat us here.
            if (tunFd === fd) {
                runCatching { VpnCore.stopXray() }
                runCatching { fd.close() }
                tunFd = null
            } else {
                runCatching { fd.close() }
            }
            throw t
        }
    }

    private fun pause() {
        // Only a running or kill-switch-blocked tunnel can be paused.
        if (_state.value != VpnState.CONNECTED && _state.value != VpnState.BLOCKED) return
        watchdogJob?.cancel()
        statsJob?.cancel()
        // Keep the TUN fd and session alive so resume() can restart xray.
        serviceScope.launch { stopXrayForPause() }
        _state.value = VpnState.PAUSED
        updateNotification()
    }

    private fun resume() {
        if (_state.value != VpnState.PAUSED) return
        // Without a saved config there is nothing to restart, so the tunnel is taken down fully.
        val json = lastConfigJson ?: run { disconnect(); return }
        _state.value = VpnState.CONNECTING
        updateNotification()
        serviceScope.launch {
            val result = runCatching { VpnCore.runXray(json).getOrThrow() }
            if (result.isSuccess) {
                _state.value = VpnState.CONNECTED
                startStatsLoop()
                startWatchdog()
                notifyConnectedFeedback()
            } else {
                // A failed restart leaves the TUN held and the state PAUSED, so the user can retry
                // resume.
                _state.value = VpnState.PAUSED
            }
            updateNotification()
        }
    }

    /**
     * Builder rejects mixing allowed and disallowed apps, so each mode uses only one kind. A
     * package that is not installed throws and is skipped.
     */
    private suspend fun applySplitTunneling(builder: Builder) {
        val mode = AppPrefs.getSplitTunnelMode(this)
        val packages = AppPrefs.getSplitTunnelApps(this)
        when (mode) {
            SplitTunnelMode.BLOCK -> {
                for (pkg in packages) {
                    runCatching { builder.addDisallowedApplication(pkg) }
                }
            }
            SplitTunnelMode.ALLOW_ONLY -> {
                // Only the listed apps (plus our own package) use the tunnel; everything
                // else goes direct.
                for (pkg in packages + packageName) {
                    runCatching { builder.addAllowedApplication(pkg) }
                }
            }
            SplitTunnelMode.OFF -> {}
        }
    }

    // Stays alive even in BLOCKED state so it can detect when xray comes back and reconcile.
    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = serviceScope.launch {
            var reconnectAttempts = 0
            while (isActive) {
                // The first check comes one interval after start, so a failure in the first 8 s is
                // not seen until then.
                delay(WATCHDOG_INTERVAL_MS)
                // CONNECTING and PAUSED skip the check without ending the loop, so it resumes once
                // the state returns.
                if (_state.value != VpnState.CONNECTED && _state.value != VpnState.BLOCKED) continue
                if (userInitiatedStop) break
                val alive = runCatching { VpnCore.getXrayState() }.getOrDefault(false)
                if (alive) {
                    // The counter only goes back to zero on a poll that finds the engine alive,
                    // not on a successful restart.
                    reconnectAttempts = 0
                    if (_state.value == VpnState.BLOCKED) {
                        _state.value = VpnState.CONNECTED
                        updateNotification()
                    }
                } else {
                    // Kill switch: keep the TUN up (fail closed) while the proxy is down.
                    val killSwitch = AppPrefs.getKillSwitch(this@GalmeDorVpnService)
                    if (!killSwitch) {
                        // Kill switch off: tear the tunnel down.
                        _lastError.value = "اتصال قطع شد"
                        // disconnect() cancels this very job; the break ends the loop even before
                        // that cancellation is observed.
                        disconnect()
                        break
                    }
                    _state.value = VpnState.BLOCKED
                    statsJob?.cancel()
                    updateNotification()
                    // Try to bring the proxy back with the same config so the tunnel heals.
                    reconnectAttempts++
                    if (reconnectAttempts > MAX_RECONNECT_ATTEMPTS) {
                        Log.w("GalmeDorVpn", "watchdog: reconnect attempts exhausted, staying blocked")
                    } else {
                        val json = lastConfigJson
                        if (json != null) {
                            Log.w("GalmeDorVpn", "watchdog: xray died, reconnect attempt $reconnectAttempts")
                            // The watchdog's own reconnect reuses the config of the current fd, so
                            // the TUN is never rebuilt here.
                            val ok = runCatching { VpnCore.runXray(json).getOrThrow() }.isSuccess
                            if (ok) {
                                _state.value = VpnState.CONNECTED
                                startStatsLoop()
                                updateNotification()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun startStatsLoop() {
        statsJob?.cancel()
        // These are counters for this app's UID, not for the TUN interface.
        val uid = android.os.Process.myUid()
        // Totals are counted from this call, so every restart (resume, watchdog reconnect) starts
        // the shown totals again from zero.
        val baseTx = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0)
        val baseRx = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0)
        // The loop also fills the exit IP and city once per start.
        statsJob = serviceScope.launch { runStatsLoop(uid, baseTx, baseRx) }
    }

    /**
     * The same NOTIFICATION_ID as startForeground, so each update replaces the foreground
     * notification instead of adding a second one.
     */
    internal fun updateNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, buildNotification())
    }

    // Public exit IP: races all plain-text IP hosts, retrying once after 1.5s.
    internal suspend fun fetchPublicIpFast(): String? {
        // Worst case is about 5 s + 1.5 s + 5 s = 11.5 s before null is returned.
        repeat(2) { attempt ->
            raceIpCheckUrls()?.let { return it }
            if (attempt == 0) delay(1500)
        }
        return null
    }

    // Launch every IP-check host in parallel and return the first answer, or null if none
    // arrives within IP_CHECK_TIMEOUT_MS. The losers are cancelled afterwards; they run in
    // serviceScope, so their blocking calls are not waited for.
    private suspend fun raceIpCheckUrls(): String? = coroutineScope {
        val winner = CompletableDeferred<String>()
        val jobs = IP_CHECK_URLS.map { url ->
            serviceScope.launch {
                // Only the first answer completes the deferred; later complete() calls return
                // false and change nothing.
                completeWithIp(winner, this@GalmeDorVpnService, url)
            }
        }
        val ip = withTimeoutOrNull(IP_CHECK_TIMEOUT_MS) { awaitIp(winner) }
        jobs.forEach { it.cancel() }
        ip
    }

    internal fun fetchIpFrom(urlStr: String): String? {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        // The same 5 s is used for connect, read and the race cap, so the race never waits longer
        // than one host's connect timeout.
        conn.connectTimeout = IP_CHECK_TIMEOUT_MS.toInt()
        conn.readTimeout = IP_CHECK_TIMEOUT_MS.toInt()
        return try {
            if (conn.responseCode == 200) {
                conn.inputStream.bufferedReader().use { it.readText() }.trim().takeIf(String::isNotBlank)
            } else {
                null
            }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    // Walk GEO_URLS, return the first non-blank 'city' value, or null if none answers.
    internal fun fetchCity(): String? {
        // Hosts are tried one after another, each allowing 6 s to connect and 6 s to read, so this
        // blocking call can take up to about 24 s and must run off the main thread.
        for (url in GEO_URLS) {
            val city = runCatching { fetchCityFrom(url) }.getOrNull()
            if (!city.isNullOrBlank()) return city
        }
        return null
    }

    private fun fetchCityFrom(urlStr: String): String? {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.connectTimeout = 6000
        conn.readTimeout = 6000
        return try {
            if (conn.responseCode == 200) {
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                // A missing or blank "city" gives null, so the next host is tried.
                JSONObject(body).optString("city", "").trim().takeIf(String::isNotBlank)
            } else {
                null
            }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun disconnect() {
        // Jobs are cancelled first so the watchdog cannot restart the engine while the tunnel is
        // being torn down.
        connectJob?.cancel()
        connectJob = null
        watchdogJob?.cancel()
        watchdogJob = null
        statsJob?.cancel()
        statsJob = null
        _stats.value = ConnectionStats()
        _connectedServerName.value = null
        _connectedServerKey.value = null
        // Cleared so a later resume falls back to disconnect() instead of reusing a config that
        // names a closed fd.
        lastConfigJson = null
        serviceScope.launch { stopXrayAndResetDns() }
        runCatching { tunFd?.close() }
        tunFd = null
        _state.value = VpnState.DISCONNECTED
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Cleared first so protectSocket() returns false for the rest of the teardown.
        liveInstance = null
        // Treat any teardown as intentional so the watchdog can't reconnect a tunnel
        // no UI owns.
        userInitiatedStop = true
        disconnect()
        super.onDestroy()
    }

    /**
     * Called when the VPN permission is taken away, including by another VPN app starting; it is
     * treated as an intentional stop so the watchdog does not reconnect.
     */
    override fun onRevoke() {
        userInitiatedStop = true
        disconnect()
        super.onRevoke()
    }

    private fun notifyConnectedFeedback() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // A missing AudioManager counts as normal mode, so the device both vibrates and plays the
        // sound.
        val mode = audioManager?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            runCatching {
                val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val manager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                    manager.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                }
                vibrator.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }
        // Sound plays only in normal ringer mode; vibrate mode gets vibration alone.
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            runCatching {
                val uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION)
                uri?.let { RingtoneManager.getRingtone(this, it)?.play() }
            }
        }
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // IMPORTANCE_LOW keeps the notification quiet even though it is reposted every 3 s by the
        // stats loop.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "اتصال VPN",
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        val state = _state.value
        val serverName = _connectedServerName.value

        val statusText = when (state) {
            VpnState.CONNECTING -> "در حال اتصال…"
            VpnState.CONNECTED -> {
                val st = _stats.value
                "↑ ${formatBps(st.uploadSpeedBps)}   ↓ ${formatBps(st.downloadSpeedBps)}"
            }
            VpnState.BLOCKED -> "اتصال قطع شد — در حال تلاش مجدد (کیل\u200cسوییچ فعال)"
            VpnState.PAUSED -> "موقتاً متوقف شده"
            VpnState.ERROR -> "خطا در اتصال"
            VpnState.DISCONNECTED -> "قطع"
        }

        // Android 12+ requires an explicit mutability flag on every PendingIntent.
        val tapIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )

        // Each action gets its own request code, and FLAG_UPDATE_CURRENT refreshes the existing
        // PendingIntent for that action rather than adding another.
        fun actionIntent(action: String): PendingIntent =
            PendingIntent.getService(
                this,
                action.hashCode(),
                Intent(this, GalmeDorVpnService::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(serverName ?: "GalmeDor")
            .setContentText(statusText)
            .setSmallIcon(R.drawable.logo_mark)
            .setContentIntent(tapIntent)
            .setOngoing(state != VpnState.DISCONNECTED && state != VpnState.ERROR)

        when (state) {
            VpnState.CONNECTED, VpnState.BLOCKED ->
                builder
                    .addAction(0, "توقف", actionIntent(ACTION_PAUSE))
                    .addAction(0, "قطع", actionIntent(ACTION_DISCONNECT))
            VpnState.PAUSED ->
                builder
                    .addAction(0, "ادامه", actionIntent(ACTION_RESUME))
                    .addAction(0, "قطع", actionIntent(ACTION_DISCONNECT))
            else ->
                builder.addAction(0, "قطع", actionIntent(ACTION_DISCONNECT))
        }

        return builder.build()
    }

    /**
     * Values are truncated to one decimal, not rounded: 1536 gives 1.5 KB/s, and 1638 also gives
     * 1.5 KB/s.
     */
    private fun formatBps(bytesPerSec: Long): String = when {
        bytesPerSec < 1024 -> "$bytesPerSec B/s"
        bytesPerSec < 1024 * 1024 -> "${(bytesPerSec / 1024.0 * 10).toInt() / 10.0} KB/s"
        else -> "${(bytesPerSec / 1024.0 / 1024.0 * 10).toInt() / 10.0} MB/s"
    }
}
