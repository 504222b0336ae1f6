/*
 * Fetches subscription usage, publishes it to the UI state, and caches its encoded form only while
 * the given login token still holds.
 */
package com.galmedor.customer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galmedor.customer.api.Subscription
import com.galmedor.customer.api.SubscriptionClient
import com.galmedor.customer.api.UsageInfo
import com.galmedor.customer.data.AppPrefs

internal suspend fun fetchAndCacheUsage(
    acc: Subscription,
    context: Context,
    usageState: MutableState<UsageInfo?>,
    token: String
) {
    // On a failed fetch getOrNull yields null, so neither the state nor the cache changes.
    SubscriptionClient.fetchUsage(acc.subUrl).getOrNull()?.let { usage ->
        updateUsage(usageState, usage)
        if (stillLoggedIn(context, token)) {
            AppPrefs.saveLastUsageJson(context, encodeUsageCache(usage))
        }
    }
}
