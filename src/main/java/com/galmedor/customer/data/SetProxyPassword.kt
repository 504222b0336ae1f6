package com.galmedor.customer.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores a generated proxy password.
 */
fun MutablePreferences.setProxyPassword(generated: String) {
    set(PROXY_PASSWORD_KEY, generated)
}
