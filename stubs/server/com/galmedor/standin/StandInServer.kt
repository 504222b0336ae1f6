// The stand-in for the app's backend: the API, the subscription URLs, the public-IP echo and geo
// hosts, DNS and the VPN servers' ports. The tests and the start run it on 127.0.0.1; it answers
// from the data file (stubs/server/stand-in-data.properties). JDK only, all state in memory.
package com.galmedor.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Base64
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class StandInServer(dataFile: File = File("stubs/server/stand-in-data.properties")) {
    private val data = Properties().apply { dataFile.reader(Charsets.UTF_8).use { load(it) } }
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    private val dns = DatagramSocket(InetSocketAddress(loopback, 0))
    private val executor = Executors.newFixedThreadPool(4) { daemon("stand-in-http", it) }
    private val listeners = CopyOnWriteArrayList<ServerSocket>()
    private val started = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)
    private val random = SecureRandom()

    private val lockoutAttempts = long("lockout.attempts", 3).toInt()
    private val lockoutMillis = long("lockout.seconds", 90) * 1000
    private val forgotIntervalMillis = long("forgot.interval.seconds", 60) * 1000
    private val hosts: Map<String, ByteArray> = data.stringPropertyNames()
        .filter { it.startsWith("host.") }
        .mapNotNull { key -> ipv4(data.getProperty(key))?.let { key.removePrefix("host.").trimEnd('.').lowercase() to it } }
        .toMap()

    // Login and forgot-PIN state, guarded by `lock`.
    private val lock = Any()
    private val failures = HashMap<String, Int>()
    private val lockedUntil = HashMap<String, Long>()
    private val lastForgot = HashMap<String, Long>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val fcmTokens = ConcurrentHashMap<String, MutableList<String>>()

    val httpPort: Int = http.address.port
    val dnsPort: Int = dns.localPort
    val baseUrl: String = "http://127.0.0.1:$httpPort"

    fun start(): StandInServer {
        check(!stopped.get()) { "stand-in server already stopped" }
        if (!started.compareAndSet(false, true)) return this
        http.executor = executor
        http.createContext("/") { handle(it) }
        // HttpServer's dispatcher thread inherits the daemon flag of the thread that starts it.
        daemon("stand-in-start") { http.start() }.apply { start(); join() }
        daemon("stand-in-dns") { serveDns() }.start()
        for (port in list("listen.ports").mapNotNull { it.toIntOrNull() }) {
            val socket = ServerSocket().let { s ->
                try { s.bind(InetSocketAddress(loopback, port)); s } catch (e: IOException) { s.close(); null }
            } ?: continue // taken, e.g. by another instance in this JVM
            listeners += socket
            // Each connection is accepted and closed at once, with no protocol spoken, so a client
            // learns only that the port is open. A real VPN server speaks its protocol over the
            // connection.
            daemon("stand-in-port-$port") {
                while (!socket.isClosed) runCatching { socket.accept().close() }
            }.start()
        }
        return this
    }

    fun stop() {
        if (!stopped.compareAndSet(false, true)) return
        runCatching { http.stop(0) }
        executor.shutdownNow()
        dns.close()
        listeners.forEach { runCatching { it.close() } }
    }

    /** Points the app at this server through JVM system properties (lists are comma separated). */
    fun useForApp(): StandInServer {
        System.setProperty("galmedor.api", "$baseUrl/api")
        System.setProperty("galmedor.dns", "127.0.0.1:$dnsPort")
        System.setProperty("galmedor.ipCheckUrls", "$baseUrl/ip")
        System.setProperty("galmedor.geoUrls", "$baseUrl/geo")
        return this
    }

    fun deviceTokens(username: String): List<String> = fcmTokens[username]?.toList().orEmpty()

    fun subUrl(subscriptionId: String): String = "$baseUrl/sub/$subscriptionId"

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val get = ex.requestMethod == "GET"
            val post = ex.requestMethod == "POST"
            when {
                post && path == "/api/login" -> login(ex)
                post && path == "/api/forgot-pin" -> forgotPin(ex)
                post && path == "/api/device-token" -> deviceToken(ex)
                get && path == "/api/subscriptions" -> subscriptions(ex)
                get && path.startsWith("/sub/") -> subscription(ex, path.removePrefix("/sub/"))
                // Echoes the address the socket sees. On this server, which listens only on
                // loopback, that is a loopback address, whereas a public IP-echo service returns
                // the caller's public IP.
                get && path == "/ip" -> ex.send(200, ex.callerIp(), TEXT)
                get && path == "/geo" -> {
                    val ip = ex.callerIp()
                    ex.send(200, json("ip" to ip, "city" to data.getProperty("city.$ip", "")))
                }
                else -> ex.send(404, json("error" to "not_found"))
            }
        } catch (e: Exception) {
            runCatching { ex.send(500, json("error" to "internal")) }
        } finally {
            ex.close()
        }
    }

    private fun login(ex: HttpExchange) {
        val body = ex.body()
        val user = field(body, "username").orEmpty()
        val pin = field(body, "pin").orEmpty()
        val expected = data.getProperty("user.$user.pin")
        if (user.isEmpty() || expected == null) {
            return ex.send(401, json("message" to "نام کاربری یا پین اشتباه است."))
        }
        val (code, answer) = synchronized(lock) {
            val now = System.currentTimeMillis()
            val until = lockedUntil[user] ?: 0L
            when {
                now < until -> 423 to json("retry_after_seconds" to secondsLeft(until, now))
                pin == expected -> {
                    failures.remove(user)
                    lockedUntil.remove(user)
                    200 to json("token" to newSession(user))
                }
                else -> {
                    val failed = (failures[user] ?: 0) + 1
                    if (failed >= lockoutAttempts) {
                        failures.remove(user)
                        lockedUntil[user] = now + lockoutMillis
                        423 to json("retry_after_seconds" to secondsLeft(now + lockoutMillis, now))
                    } else {
                        failures[user] = failed
                        val left = persianDigits(lockoutAttempts - failed)
                        401 to json("message" to "پین اشتباه است. $left تلاش دیگر باقی است.")
                    }
                }
            }
        }
        ex.send(code, answer)
    }

    private fun forgotPin(ex: HttpExchange) {
        val user = field(ex.body(), "username").orEmpty()
        if (user.isEmpty() || data.getProperty("user.$user.pin") == null) {
            return ex.send(404, json("error" to "not_found"))
        }
        val wait = synchronized(lock) {
            val now = System.currentTimeMillis()
            val last = lastForgot[user]
            if (last != null && now - last < forgotIntervalMillis) {
                secondsLeft(last + forgotIntervalMillis, now)
            } else {
                lastForgot[user] = now
                0L
            }
        }
        when {
            wait > 0 -> ex.send(429, json("retry_after_seconds" to wait))
            data.getProperty("user.$user.reset")?.trim() == "unreachable" ->
                ex.send(502, json("error" to "send_failed"))
            else -> ex.send(200, json("status" to "sent"))
        }
    }

    private fun deviceToken(ex: HttpExchange) {
        val user = ex.sessionUser() ?: return ex.send(401, json("error" to "unauthorized"))
        val token = field(ex.body(), "fcm_token") ?: return ex.send(400, json("error" to "bad_request"))
        fcmTokens.computeIfAbsent(user) { CopyOnWriteArrayList() }.add(token)
        ex.send(200, json("status" to "ok"))
    }

    private fun subscriptions(ex: HttpExchange) {
        val user = ex.sessionUser() ?: return ex.send(401, json("error" to "unauthorized"))
        val subs = list("user.$user.subscriptions").map { mapOf("username" to user, "sub_url" to subUrl(it)) }
        val referral = data.getProperty("referral.link", "").replace("{username}", user)
        ex.send(200, json("subscriptions" to subs, "referral_link" to referral))
    }

    private fun subscription(ex: HttpExchange, id: String) {
        val links = data.getProperty("sub.$id.links") ?: return ex.send(404, json("error" to "not_found"))
        val text = links.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString("\n")
        val usage = listOf("upload", "download", "total", "expire").joinToString("; ") { "$it=${long("sub.$id.$it", 0)}" }
        ex.responseHeaders.set("Subscription-Userinfo", usage)
        ex.send(200, Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8)), TEXT)
    }

    private fun newSession(user: String): String {
        val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sessions[token] = user
        return token
    }

    private fun HttpExchange.sessionUser(): String? = requestHeaders.getFirst("Authorization")
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
        ?.let { sessions[it.substring(7).trim()] }

    // ---- DNS ----

    private fun serveDns() {
        val buffer = ByteArray(512)
        while (!dns.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try { dns.receive(packet) } catch (e: IOException) { continue }
            val reply = runCatching { dnsReply(packet.data, packet.length) }.getOrNull() ?: continue
            runCatching { dns.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
        }
    }

    /** The answer to a one-question standard query, or null for a malformed packet. */
    private fun dnsReply(q: ByteArray, length: Int): ByteArray? {
        if (length < 12 || q[2].toInt() and 0xF8 != 0 || u16(q, 4) != 1) return null
        val labels = mutableListOf<String>()
        var pos = 12
        while (true) {
            if (pos >= length) return null
            val n = q[pos].toInt() and 0xFF
            if (n == 0) break
            if (n and 0xC0 != 0 || pos + 1 + n > length) return null
            labels += String(q, pos + 1, n, Charsets.US_ASCII)
            pos += 1 + n
        }
        val end = pos + 5 // root label, QTYPE, QCLASS
        if (end > length) return null
        val address = hosts[labels.joinToString(".").lowercase()]
        val answer = address != null && u16(q, pos + 1) == 1
        return ByteArrayOutputStream().apply {
            write(q, 0, 2)
            write(byteArrayOf(0x81.toByte(), if (address == null) 0x83.toByte() else 0x80.toByte()))
            write(byteArrayOf(0, 1, 0, if (answer) 1 else 0, 0, 0, 0, 0))
            write(q, 12, end - 12)
            if (answer) {
                write(byteArrayOf(0xC0.toByte(), 0x0C, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4))
                write(address!!)
            }
        }.toByteArray()
    }

    // ---- data file ----

    private fun long(key: String, default: Long): Long = data.getProperty(key)?.trim()?.toLongOrNull() ?: default

    private fun list(key: String): List<String> =
        data.getProperty(key, "").split(',').map { it.trim() }.filter { it.isNotEmpty() }

    private companion object {
        const val TEXT = "text/plain"

        fun daemon(name: String, body: Runnable) = Thread(body, name).apply { isDaemon = true }

        fun HttpExchange.callerIp(): String = remoteAddress.address.hostAddress

        fun HttpExchange.body(): String = requestBody.use { it.readBytes().toString(Charsets.UTF_8) }

        fun HttpExchange.send(code: Int, body: String, type: String = "application/json") {
            val bytes = body.toByteArray(Charsets.UTF_8)
            responseHeaders.set("Content-Type", type)
            sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            responseBody.use { it.write(bytes) }
        }

        fun secondsLeft(until: Long, now: Long): Long = ((until - now + 999) / 1000).coerceAtLeast(1)

        fun persianDigits(n: Int): String = n.toString().map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")

        fun u16(b: ByteArray, at: Int): Int = (b[at].toInt() and 0xFF) shl 8 or (b[at + 1].toInt() and 0xFF)

        fun ipv4(text: String): ByteArray? = text.trim().split('.').mapNotNull { it.toIntOrNull()?.takeIf { n -> n in 0..255 } }
            .takeIf { it.size == 4 }?.map { it.toByte() }?.toByteArray()

        /** A flat string field of a small JSON object, unescaped; null when absent. */
        fun field(json: String, name: String): String? {
            val match = Regex(""""${Regex.escape(name)}"\s*:\s*"((?:[^"\\]|\\.)*)"""").find(json) ?: return null
            return Regex("""\\(u[0-9a-fA-F]{4}|.)""").replace(match.groupValues[1]) { m ->
                val e = m.groupValues[1]
                when (e[0]) {
                    'u' -> if (e.length == 5) e.substring(1).toInt(16).toChar().toString() else e
                    'n' -> "\n"
                    't' -> "\t"
                    'r' -> "\r"
                    'b' -> "\b"
                    'f' -> "\u000C"
                    else -> e
                }
            }
        }

        fun json(vararg fields: Pair<String, Any?>): String = jsonValue(mapOf(*fields))

        fun jsonValue(v: Any?): String = when (v) {
            null -> "null"
            is Number, is Boolean -> v.toString()
            is Map<*, *> -> v.entries.joinToString(",", "{", "}") { "${quote(it.key.toString())}:${jsonValue(it.value)}" }
            is Iterable<*> -> v.joinToString(",", "[", "]") { jsonValue(it) }
            else -> quote(v.toString())
        }

        fun quote(s: String): String = buildString {
            append('"')
            for (c in s) when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }
    }
}
