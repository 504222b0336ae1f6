package com.galmedor.customer.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Saves ping results to [LAST_PING_RESULTS_KEY] with [LAST_PING_SUB_URL_KEY] and current time.
 */
fun MutablePreferences.saveLastPingResults(json: String, subUrl: String) {
    set(LAST_PING_RESULTS_KEY, json)
    set(LAST_PING_TIME_KEY, System.currentTimeMillis())
    set(LAST_PING_SUB_URL_KEY, subUrl)
}
