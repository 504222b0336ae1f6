/*
 * Stand-in for libXray (the xray-core Go binding), which no registry serves: only the members the app calls.
 * convertShareLinksToXrayJson does the real conversion; the engine itself is a plain stand-in that checks
 * its config and keeps a running flag.
 */
package libXray

import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Protects a socket fd from the VPN tunnel. */
interface DialerController {
    fun protectFd(fd: Long): Boolean
}

object LibXray {
    /**
     * Nothing in this stub ever calls protectFd on the registered controllers. In libXray, the
     * running engine hands the sockets it opens to the registered controller so they stay out of
     * the VPN tunnel.
     */
    @Volatile var dialerController: DialerController? = null
        private set
    @Volatile var listenerController: DialerController? = null
        private set
    /** The DNS server given to [setDNS]; null after [resetDNS]. */
    @Volatile var dnsServer: String? = null
        private set
    /** The config of the running engine; null when stopped. */
    @Volatile var runningConfig: String? = null
        private set

    /** Handles `{"apiVersion":2,"method":"...","payload":{...}}`; never throws. */
    fun invoke(request: String): String {
        val req = runCatching { JSONObject(request) }
            .getOrElse { return failure("malformed request: ${it.message}") }
        val payload = req.optJSONObject("payload") ?: JSONObject()
        return try {
            when (val method = req.optString("method")) {
                "convertShareLinksToXrayJson" -> success(convert(payload.optString("text")))
                "runXray" -> runXray(payload.optString("xrayJson"))
                "stopXray" -> {
                    // Only clears the recorded config, because this stub has no engine to stop.
                    runningConfig = null
                    success(JSONObject())
                }
                "getXrayState" -> success(JSONObject().put("running", runningConfig != null))
                "" -> failure("missing method")
                else -> failure("unknown method: $method")
            }
        } catch (e: Exception) {
            failure(e.message ?: e.toString())
        }
    }

    fun resetDNS() { dnsServer = null }

    @Synchronized
    fun registerDialerController(controller: DialerController) { dialerController = controller }

    fun registerListenerController(controller: DialerController) { listenerController = controller }

    @Synchronized
    fun setDNS(controller: DialerController, server: String) {
        dnsServer = server
        if (dialerController == null) dialerController = controller
    }

    /**
     * Only checks that the config is a JSON object with non-empty inbounds and outbounds arrays,
     * then records it as the running config. No proxy is started and no traffic is carried, unlike
     * libXray, which starts xray-core with the config.
     */
    private fun runXray(xrayJson: String): String {
        val config = runCatching { JSONObject(xrayJson) }.getOrNull()
            ?: return failure("xrayJson is not a JSON object")
        for (key in listOf("inbounds", "outbounds")) {
            if ((config.optJSONArray(key)?.length() ?: 0) == 0) return failure("config has no $key")
        }
        runningConfig = xrayJson
        return success(JSONObject())
    }

    private fun success(data: JSONObject) = JSONObject().put("success", true).put("data", data).toString()

    private fun failure(message: String) = JSONObject().put("success", false).put("error", message).toString()

    // ---- share link conversion ----

    private class Link(
        val rawUserInfo: String?, val host: String, val port: Int, val params: Map<String, String>, val name: String?,
    )

    private fun convert(text: String): JSONObject {
        val outbounds = JSONArray()
        text.lines().forEachIndexed { index, raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@forEachIndexed
            val outbound = runCatching { parseLink(line) }
                .getOrElse { throw IllegalArgumentException("line ${index + 1}: ${it.message ?: it}", it) }
            outbounds.put(outbound)
        }
        require(outbounds.length() > 0) { "no share links found" }
        return JSONObject().put("outbounds", outbounds)
    }

    private fun parseLink(link: String): JSONObject {
        require("://" in link) { "not a share link" }
        return when (val scheme = link.substringBefore("://").lowercase()) {
            "vless" -> vless(link)
            "vmess" -> vmess(link)
            "trojan" -> trojan(link)
            "ss" -> shadowsocks(link)
            else -> throw IllegalArgumentException("unknown scheme: $scheme")
        }
    }

    private fun vless(link: String): JSONObject {
        val l = parseUrl(link)
        val id = l.rawUserInfo?.let(::decode).orEmpty()
        require(id.isNotEmpty()) { "missing user id" }
        val user = JSONObject().put("id", id)
            .put("encryption", l.params["encryption"] ?: "none")
            .putIf("flow", l.params["flow"])
        return outbound("vless", vnext(l.host, l.port, user), streamSettings(l.params), l.name)
    }

    private fun vmess(link: String): JSONObject {
        val json = runCatching { JSONObject(decodeBase64(link.substringAfter("://").substringBefore('#'))) }
            .getOrElse { throw IllegalArgumentException("undecodable vmess payload") }
        val host = json.optString("add").trim().removeSurrounding("[", "]")
        require(host.isNotEmpty()) { "missing host" }
        val port = port(json.optString("port"))
        val id = json.optString("id")
        require(id.isNotEmpty()) { "missing user id" }
        val user = JSONObject().put("id", id)
            .put("alterId", json.optInt("aid", 0))
            .put("security", json.optString("scy").ifEmpty { "auto" })
        val network = json.optString("net").ifEmpty { "tcp" }
        val params = mapOf(
            "type" to network,
            "security" to json.optString("tls").takeUnless { it == "none" }.orEmpty(),
            "sni" to json.optString("sni"),
            "host" to json.optString("host"),
            "path" to json.optString("path"),
            "fp" to json.optString("fp"),
            "serviceName" to if (network == "grpc") json.optString("path") else "",
        ).filterValues { it.isNotEmpty() }
        return outbound("vmess", vnext(host, port, user), streamSettings(params), json.optString("ps"))
    }

    private fun trojan(link: String): JSONObject {
        val l = parseUrl(link)
        val password = l.rawUserInfo?.let { decode(it, plusIsSpace = false) }.orEmpty()
        require(password.isNotEmpty()) { "missing password" }
        val server = JSONObject().put("address", l.host).put("port", l.port).put("password", password)
        return outbound("trojan", servers(server), streamSettings(l.params, defaultSecurity = "tls"), l.name)
    }

    private fun shadowsocks(link: String): JSONObject {
        val body = link.substringAfter("://").substringBefore('#')
        val name = link.substringAfter('#', "").ifEmpty { null }?.let(::decode)
        val (credentials, host, port) = if ('@' in body) {
            val l = parseUrl(link)
            val userInfo = decode(l.rawUserInfo.orEmpty(), plusIsSpace = false)
            Triple(if (':' in userInfo) userInfo else decodeBase64(userInfo), l.host, l.port)
        } else {
            val decoded = decodeBase64(body.substringBefore('?').substringBefore('/'))
            require('@' in decoded) { "missing host" }
            val (host, port) = hostPort(decoded.substringAfterLast('@'))
            Triple(decoded.substringBeforeLast('@'), host, port)
        }
        val method = credentials.substringBefore(':', "")
        val password = credentials.substringAfter(':', "")
        require(method.isNotEmpty() && password.isNotEmpty()) { "missing method or password" }
        val server = JSONObject().put("address", host).put("port", port)
            .put("method", method).put("password", password)
        return outbound("shadowsocks", servers(server), streamSettings(emptyMap()), name)
    }

    private fun vnext(host: String, port: Int, user: JSONObject) = JSONObject().put(
        "vnext",
        JSONArray().put(JSONObject().put("address", host).put("port", port).put("users", JSONArray().put(user))),
    )

    private fun servers(server: JSONObject) = JSONObject().put("servers", JSONArray().put(server))

    private fun outbound(protocol: String, settings: JSONObject, stream: JSONObject, name: String?) =
        JSONObject().put("protocol", protocol).put("settings", settings)
            .put("streamSettings", stream).putIf("sendThrough", name)

    private fun streamSettings(p: Map<String, String>, defaultSecurity: String = "none"): JSONObject {
        val network = p["type"] ?: "tcp"
        val security = p["security"] ?: defaultSecurity
        val stream = JSONObject().put("network", network).put("security", security)
        val serverName = p["sni"] ?: p["host"]
        val tls = JSONObject().putIf("serverName", serverName).putIf("fingerprint", p["fp"])
        when (security) {
            "tls" -> stream.put("tlsSettings", tls)
            "reality" -> stream.put("realitySettings", tls.putIf("publicKey", p["pbk"]).putIf("shortId", p["sid"]))
        }
        when (network) {
            "ws" -> stream.put(
                "wsSettings",
                JSONObject().putIf("path", p["path"]).putIf("headers", p["host"]?.let { JSONObject().put("Host", it) }),
            )
            "grpc" -> stream.put("grpcSettings", JSONObject().putIf("serviceName", p["serviceName"]))
        }
        return stream
    }

    /** Splits `scheme://userinfo@host:port?query#fragment`, with java.net.URI where it copes. */
    private fun parseUrl(link: String): Link {
        val uri = runCatching { URI(link) }.getOrNull()
            ?.takeIf { it.host != null && it.port != -1 && '@' !in it.rawPath.orEmpty() }
        if (uri != null) {
            val host = uri.host.removeSurrounding("[", "]")
            val name = uri.rawFragment?.let(::decode)
            return Link(uri.rawUserInfo, host, port(uri.port.toString()), params(uri.rawQuery), name)
        }
        val rest = link.substringAfter("://")
        val beforeFragment = rest.substringBefore('#')
        val main = beforeFragment.substringBefore('?')
        val (host, port) = hostPort(main.substringAfterLast('@').substringBefore('/'))
        val name = rest.substringAfter('#', "").ifEmpty { null }?.let(::decode)
        val userInfo = main.substringBeforeLast('@', "").ifEmpty { null }
        return Link(userInfo, host, port, params(beforeFragment.substringAfter('?', "")), name)
    }

    private fun hostPort(s: String): Pair<String, Int> {
        val colon = s.lastIndexOf(':')
        require(colon > s.lastIndexOf(']')) { "missing port" }
        val host = s.substring(0, colon).trim().removeSurrounding("[", "]")
        require(host.isNotEmpty()) { "missing host" }
        return host to port(s.substring(colon + 1))
    }

    private fun port(s: String?): Int =
        s?.trim()?.toIntOrNull()?.takeIf { it in 1..65535 } ?: throw IllegalArgumentException("bad port: $s")

    private fun params(query: String?): Map<String, String> =
        query.orEmpty().split('&').mapNotNull { part ->
            val key = decode(part.substringBefore('='))
            val value = decode(part.substringAfter('=', ""))
            if (key.isEmpty() || value.isEmpty()) null else key to value
        }.toMap()

    private fun decode(s: String, plusIsSpace: Boolean = true): String =
        URLDecoder.decode(if (plusIsSpace) s else s.replace("+", "%2B"), "UTF-8")

    /** Standard or URL-safe base64, padded or not. */
    private fun decodeBase64(s: String): String {
        val normalized = s.filterNot { it.isWhitespace() }.trimEnd('=').replace('-', '+').replace('_', '/')
        val bytes = runCatching { Base64.getDecoder().decode(normalized) }
            .getOrElse { throw IllegalArgumentException("undecodable base64") }
        return String(bytes, Charsets.UTF_8)
    }

    private fun JSONObject.putIf(key: String, value: Any?): JSONObject =
        if (value == null || value == "") this else put(key, value)
}
