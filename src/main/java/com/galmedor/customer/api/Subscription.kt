/*
 * Immutable value pairing a username with a subUrl, compared by value as a data class.
 */
package com.galmedor.customer.api

data class Subscription(
    val username: String,
    val subUrl: String,
)
