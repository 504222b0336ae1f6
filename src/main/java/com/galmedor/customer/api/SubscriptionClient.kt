package com.galmedor.customer.api

import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads a subscription URL: its share links, and its usage from the Subscription-Userinfo header. */
object SubscriptionClient {

    private suspend fun <T> get(subUrl: String, read: (HttpURLConnection) -> T): Result<T> =
        withContext(Dispatchers.IO) {
            runCatching {
                val conn = URL(subUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                try {
                    if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
                    read(conn)
                } finally {
                    conn.disconnect()
                }
            }
        }

    /** The share links as text, one a line; a base64 body is decoded, a plain one kept. */
    suspend fun fetchConfigLinks(subUrl: String): Result<String> = get(subUrl) { conn ->
        val body = conn.inputStream.bufferedReader().use { it.readText() }.trim()
        runCatching { String(Base64.getMimeDecoder().decode(body)) }.getOrNull()
            ?.takeIf { "://" in it } ?: body
    }

    /** "upload=1; download=2; total=3; expire=4"; a missing number counts as 0. */
    suspend fun fetchUsage(subUrl: String): Result<UsageInfo> = get(subUrl) { conn ->
        val header = conn.getHeaderField("Subscription-Userinfo")
            ?: throw IllegalStateException("no usage in the subscription")
        val values = header.split(";").mapNotNull { part ->
            part.split("=").takeIf { it.size == 2 }?.let { (k, v) -> k.trim() to (v.trim().toLongOrNull() ?: 0L) }
        }.toMap()
        UsageInfo(values["upload"] ?: 0, values["download"] ?: 0, values["total"] ?: 0, values["expire"] ?: 0)
    }
}
