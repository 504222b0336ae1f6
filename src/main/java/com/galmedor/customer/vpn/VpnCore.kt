/*
 * Wraps a native xray engine that is reached through one JSON request/response call, and builds
 * server lists, latency checks and engine control on top of it. Share-link text becomes a list of
 * ServerEntry objects, each holding its outbound JSON (given a positional tag), a protocol and a
 * host/port endpoint. pingServers uses those endpoints to time TCP connects, first resolving each
 * host through a hand-built UDP DNS query and then caching the address in a map shared by all
 * concurrent pings. runXray, stopXray and getXrayState send their calls through the same request
 * envelope.
 */
package com.galmedor.customer.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.withPermit
import libXray.LibXray
import org.json.JSONArray
import org.json.JSONObject

/**
 * VpnCore — a thin facade around the xray-core engine (via libXray).
 *
 * Share links are converted to xray outbounds by libXray's
 * convertShareLinksToXrayJson. Every ServerEntry carries a
 * [ServerEntry.identityKey] built as `protocol|host|port`.
 */
object VpnCore {

    private const val API_VERSION = 2
    /**
     * Maps a host name to its first resolved address; concurrent pings read and fill it, and the
     * shown code only ever adds entries.
     */
    private val dnsCache = java.util.concurrent.ConcurrentHashMap<String, java.net.InetAddress>()

    /**
     * Wraps each call in an envelope of apiVersion, method and an optional payload, then parses
     * the reply. A reply counts as success only when its success flag is true; a JSON parse error
     * or an exception from the native call is also turned into a failure rather than thrown.
     */
    private fun invokeLibXray(
        method: String,
        payload: JSONObject? = null,
    ): Result<JSONObject> = try {
        val req = JSONObject()
            .put("apiVersion", API_VERSION)
            .put("method", method)
            .apply { if (payload != null) put("payload", payload) }
        val raw = LibXray.invoke(req.toString())
        val resp = JSONObject(raw)
        if (resp.optBoolean("success", false)) {
            // A success reply with no data object yields an empty object, so callers reading
            // optional fields get their defaults.
            Result.success(resp.optJSONObject("data") ?: JSONObject())
        } else {
            // Uses the reply's error text, or a fixed fallback message when the reply has none.
            Result.failure(Exception(resp.optString("error", "خطای نامشخص هسته\u200cی VPN")))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Parse subscription text into servers using the xray outbound JSON
     * that [LibXray] generates. Each outbound is tagged `srv_<index>`, its
     * display name is taken from `sendThrough` (which is then removed), and
     * its endpoint is read from the outbound's `settings`.
     */
    fun parseServers(shareLinksText: String): Result<List<ServerEntry>> {
        val payload = JSONObject().put("text", shareLinksText)
        return invokeLibXray("convertShareLinksToXrayJson", payload).fold(
            onSuccess = { data ->
                val outbounds = data.getJSONArray("outbounds")
                val entries = (0 until outbounds.length()).map { i ->
                    val ob = outbounds.getJSONObject(i)
                    // Without sendThrough the name is a fixed prefix plus the 1-based position, so
                    // index 0 becomes number 1.
                    val rawName = if (ob.has("sendThrough")) ob.getString("sendThrough") else "سرور ${i + 1}"

                    // The outbound object is kept inside the ServerEntry, so the name is removed
                    // from it after being read.
                    ob.remove("sendThrough")
                    // Tags depend only on position, e.g. the third outbound is always srv_2, so
                    // they are unique within one parse result but can repeat across parses;
                    // identityKey does not change when entries are reordered.
                    val tag = "srv_$i"
                    ob.put("tag", tag)
                    val protocol = ob.optString("protocol", "")
                    // When no endpoint is found, host becomes empty and port 0, which makes
                    // tcpPing skip the server.
                    val endpoint = extractEndpoint(ob.optJSONObject("settings"))
                    val host = endpoint?.first.orEmpty()
                    val port = endpoint?.second ?: 0
                    // identityKey joins the fields with pipes, e.g. vless, example.com and 443
                    // give "vless|example.com|443".
                    ServerEntry(
                        tag = tag,
                        rawName = rawName,
                        protocol = protocol,
                        identityKey = "$protocol|$host|$port",
                        host = host,
                        port = port,
                        outbound = ob,
                    )
                }
                Result.success(entries)
            },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * Pull the first (host, port) pair out of an xray outbound's `settings`
     * object. Covers vnext / servers shapes used by VLESS, VMess, Trojan,
     * Shadowsocks, Socks, HTTP without needing to enumerate each protocol.
     */
    private fun extractEndpoint(settings: JSONObject?): Pair<String, Int>? {
        if (settings == null) return null
        // Checks vnext and then servers, looking only at each array's first element; an address
        // counts only when it is non-blank and its port is above zero.
        for (key in listOf("vnext", "servers")) {
            val arr = settings.optJSONArray(key) ?: continue
            val first = arr.optJSONObject(0) ?: continue
            val addr = first.optString("address", "")
            val port = first.optInt("port", 0)
            if (addr.isNotBlank() && port > 0) return addr to port
        }
        // Generic fallback: walk the JSONObject looking for any leaf that
        // looks like an endpoint (address + port).
        return findEndpointDeep(settings)
    }

    /**
     * Depth-first search that tests a node's own address/port before its children. Object keys are
     * visited in iterator order and array items by index, and the first match ends both loops. Any
     * value that is neither an object nor an array gives null.
     */
    private fun findEndpointDeep(node: Any?): Pair<String, Int>? = when (node) {
        is JSONObject -> {
            val addr = node.optString("address", "")
            val port = node.optInt("port", 0)
            if (addr.isNotBlank() && port > 0) addr to port
            else {
                var hit: Pair<String, Int>? = null
                val keys = node.keys()
                while (keys.hasNext() && hit == null) {
                    hit = findEndpointDeep(node.opt(keys.next()))
                }
                hit
            }
        }
        is JSONArray -> {
            var hit: Pair<String, Int>? = null
            var i = 0
            while (i < node.length() && hit == null) {
                hit = findEndpointDeep(node.opt(i)); i++
            }
            hit
        }
        else -> null
    }

    /**
     * Results come back in the same order as the input because they are awaited in list order,
     * whatever order the pings finish in. At most 8 pings run at once, each on the IO dispatcher.
     */
    suspend fun pingServers(servers: List<ServerEntry>, timeoutMs: Int = 4000): List<PingResult> =
        kotlinx.coroutines.coroutineScope {
            // Cap concurrency at 8 parallel pings.
            val semaphore = kotlinx.coroutines.sync.Semaphore(8)
            servers.map { server ->
                async(Dispatchers.IO) {
                    semaphore.withPermit { tcpPing(server, timeoutMs) }
                }
            }.map { it.await() }
        }

    /**
     * Returns the connect time in milliseconds on success, or success=false with delay -1 when the
     * server has no endpoint or both attempts fail.
     */
    private fun tcpPing(server: ServerEntry, timeoutMs: Int, retry: Boolean = true): PingResult {
        if (server.host.isBlank() || server.port <= 0) {
            android.util.Log.w("VpnCore", "ping skipped for ${server.tag}: no endpoint parsed")
            return PingResult(server.tag, success = false, delayMs = -1)
        }

        return try {
            var serverIp = dnsCache[server.host]
            if (serverIp == null) {
                // An unresolvable host throws here, so it takes the same retry-and-fail path as a
                // failed connect.
                val resolved = resolveHost(server.host, timeoutMs) ?: throw java.net.UnknownHostException(server.host)
                // If two pings resolve the same host at once, the first value stored wins, and
                // every caller then uses that cached address.
                serverIp = dnsCache.putIfAbsent(server.host, resolved) ?: resolved
            }

            val socket = java.net.Socket()
            
            // Bind the socket explicitly to 0.0.0.0:0
            runCatching { socket.bind(java.net.InetSocketAddress(0)) }
            // A failed bind is ignored. Binding and protectSocket both run before connect.
            GalmeDorVpnService.protectSocket(socket)

            // Timing starts after resolution, binding and protection, so only the TCP connect is
            // measured.
            val start = System.nanoTime()
            socket.use {
                it.connect(java.net.InetSocketAddress(serverIp, server.port), timeoutMs)
            }
            // Integer division truncates, e.g. 37,800,000 ns gives 37 ms.
            val elapsedMs = (System.nanoTime() - start) / 1_000_000
            PingResult(server.tag, success = true, delayMs = elapsedMs)
        } catch (e: Exception) {
            // The nested call passes retry=false, so there are at most two attempts and only the
            // second failure is logged.
            if (retry) {
                // Retry once immediately
                return tcpPing(server, timeoutMs, retry = false)
            }
            android.util.Log.w("VpnCore", "ping failed for ${server.tag} (${server.host}:${server.port}): ${e.message}")
            PingResult(server.tag, success = false, delayMs = -1)
        }
    }

    /**
     * Tries the UDP query first and falls back to the system resolver; returns null if both fail.
     */
    private fun resolveHost(host: String, timeoutMs: Int): java.net.InetAddress? {
        return resolveViaGoogleDns(host, timeoutMs)
            ?: runCatching { java.net.InetAddress.getByName(host) }.getOrNull()
    }

    /**
     * soTimeout limits the wait for the reply; a timeout, like any other error here, becomes null
     * through runCatching.
     */
    private fun resolveViaGoogleDns(host: String, timeoutMs: Int): java.net.InetAddress? = runCatching {
        java.net.DatagramSocket()
            .use { ds ->
                ds.soTimeout = timeoutMs
                GalmeDorVpnService.protectSocket(ds)
                // The random transaction ID lets parseDnsResponseForA reject replies that do not
                // match this query.
                val id = (0..65535).random()
                val packetBytes = buildDnsQuery(id, host)
                // Google DNS unless the JVM property galmedor.dns names another host:port.
                val (dnsHost, dnsPort) = (System.getProperty("galmedor.dns") ?: "8.8.8.8:53").split(":")
                val dnsAddress = java.net.InetAddress.getByName(dnsHost)
                val packet = java.net.DatagramPacket(packetBytes, packetBytes.size, dnsAddress, dnsPort.toInt())
                ds.send(packet)
                
                // Reads one datagram of up to 512 bytes; receivePacket.length then gives the
                // number of valid bytes.
                val receiveBuf = ByteArray(512)
                val receivePacket = java.net.DatagramPacket(receiveBuf, receiveBuf.size)
                ds.receive(receivePacket)
                
                parseDnsResponseForA(receiveBuf, receivePacket.length, id)
            }
    }.getOrNull()

    /**
     * Writes six big-endian 16-bit header fields (12 bytes), then the name as length-prefixed
     * labels. For example "a.bc" becomes 1,'a',2,'b','c',0 and is followed by type and class,
     * giving 22 bytes in all.
     */
    private fun buildDnsQuery(txId: Int, host: String): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        // Writes the high byte first, e.g. 0x0100 becomes 0x01 then 0x00.
        fun writeShort(v: Int) {
            out.write((v shr 8) and 0xFF)
            out.write(v and 0xFF)
        }
        writeShort(txId)        // Transaction ID
        writeShort(0x0100)      // Standard query flags
        writeShort(1)           // Questions = 1
        writeShort(0)           // Answer RRs
        writeShort(0)           // Authority RRs
        writeShort(0)           // Additional RRs

        // Question
        val labels = host.split(".")
        for (label in labels) {
            out.write(label.length)
            out.write(label.toByteArray(Charsets.US_ASCII))
        }
        out.write(0)            // End of domain name
        writeShort(1)           // QTYPE = A
        writeShort(1)           // QCLASS = IN
        return out.toByteArray()
    }

    /**
     * Returns the first IPv4 A record, or null on a short header, a mismatched ID, zero answers or
     * a truncated record.
     */
    private fun parseDnsResponseForA(buf: ByteArray, len: Int, expectedTxId: Int): java.net.InetAddress? {
        if (len < 12) return null
        val rxId = ((buf[0].toInt() and 0xFF) shl 8) or (buf[1].toInt() and 0xFF)
        if (rxId != expectedTxId) return null

        // The answer count is in header bytes 6–7.
        val anCount = ((buf[6].toInt() and 0xFF) shl 8) or (buf[7].toInt() and 0xFF)
        if (anCount <= 0) return null

        // Skip the header (12) and the one question we sent.
        var ptr = 12
        // Skip question domain
        ptr = skipDnsName(len, buf, ptr)
        ptr += 4 // QTYPE + QCLASS

        // Read answers, return the first A record
        var currentAnswer = 0
        while (currentAnswer < anCount) {
            // Skip name
            ptr = skipDnsName(len, buf, ptr)
            // Each record's fixed part is 10 bytes: type(2), class(2), TTL(4) and RDLENGTH(2).
            // That is why the type is read at ptr and the length at ptr+8.
            if (ptr + 10 > len) return null

            val type = ((buf[ptr].toInt() and 0xFF) shl 8) or (buf[ptr + 1].toInt() and 0xFF)
            val rdLength = ((buf[ptr + 8].toInt() and 0xFF) shl 8) or (buf[ptr + 9].toInt() and 0xFF)
            ptr += 10
            
            // Records that are not 4-byte A records, such as CNAMEs, are skipped by their
            // RDLENGTH.
            if (type == 1 && rdLength == 4 && ptr + 4 <= len) {
                return java.net.InetAddress.getByAddress(byteArrayOf(buf[ptr], buf[ptr + 1], buf[ptr + 2], buf[ptr + 3]))
            }
            ptr += rdLength
            currentAnswer++
        }
        return null
    }

    /**
     * Returns the index just after a name. A zero byte uses up 1 byte and a compression pointer
     * uses up 2, since a pointer always ends the name. The walk stops at len.
     */
    private fun skipDnsName(len: Int, buf: ByteArray, start: Int): Int {
        var ptr = start
        while (ptr < len) {
            val labelLen = (buf[ptr].toInt() and 0xFF)
            if (labelLen == 0) {
                ptr++
                break
            } else if ((labelLen and 0xC0) == 0xC0) {
                // Compression
                ptr += 2
                break
            }
            ptr += 1 + labelLen
        }
        return ptr
    }

    /**
     * Sends the full config text to the engine and keeps only success or failure.
     */
    fun runXray(xrayJson: String): Result<Unit> {
        val payload = JSONObject().put("xrayJson", xrayJson)
        return invokeLibXray("runXray", payload).fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { Result.failure(it) },
        )
    }

    fun stopXray(): Result<Unit> = invokeLibXray("stopXray").fold(
        onSuccess = { Result.success(Unit) },
        onFailure = { Result.failure(it) },
    )

    /**
     * Any failed call or missing running field is reported as not running.
     */
    fun getXrayState(): Boolean = invokeLibXray("getXrayState")
        .getOrNull()
        ?.optBoolean("running", false)
        ?: false
}
