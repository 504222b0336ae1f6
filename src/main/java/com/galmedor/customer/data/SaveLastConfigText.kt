package com.galmedor.customer.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Saves config text to [LAST_CONFIG_TEXT_KEY] with [LAST_CONFIG_SUB_URL_KEY] and current time.
 */
fun MutablePreferences.saveLastConfigText(text: String, subUrl: String) {
    set(LAST_CONFIG_TEXT_KEY, text)
    set(LAST_CONFIG_TIME_KEY, System.currentTimeMillis())
    set(LAST_CONFIG_SUB_URL_KEY, subUrl)
}
