package com.galmedor.customer.api

/** The customer's subscriptions, the first being the account, and the invite link. */
data class SubscriptionsResponse(
    val subscriptions: List<Subscription>,
    val referralLink: String?,
)
