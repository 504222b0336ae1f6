package com.galmedor.customer.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Saves raw account JSON to [LAST_ACCOUNT_JSON_KEY].
 */
fun MutablePreferences.saveLastAccountJson(json: String) {
    set(LAST_ACCOUNT_JSON_KEY, json)
}
