package com.galmedor.customer.api

/** Bytes used and allowed and the expiry (epoch seconds); a total or expiry of 0 means unlimited. */
data class UsageInfo(
    val upload: Long,
    val download: Long,
    val total: Long,
    val expire: Long,
)
