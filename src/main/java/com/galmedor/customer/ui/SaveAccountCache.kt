/*
 * Persists the account with its referral link as an encoded cache entry while the token is still
 * logged in.
 */
package com.galmedor.customer.ui

import android.content.Context
import com.galmedor.customer.api.Subscription
import com.galmedor.customer.api.SubscriptionsResponse
import com.galmedor.customer.data.AppPrefs

internal suspend fun saveAccountCache(context: Context, acc: Subscription, response: SubscriptionsResponse, token: String) {
    // Returning before encoding means nothing is written.
    if (!stillLoggedIn(context, token)) return
    AppPrefs.saveLastAccountJson(context, encodeAccountCache(acc, response.referralLink))
}
