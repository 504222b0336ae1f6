package com.galmedor.customer.vpn

import org.json.JSONObject

/** One server entry with its outbound object. */
data class ServerEntry(
    val tag: String,
    val rawName: String,
    val protocol: String,
    val identityKey: String,
    val host: String,
    val port: Int,
    val outbound: JSONObject,
)
