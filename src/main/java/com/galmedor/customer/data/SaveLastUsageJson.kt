/*
 * Writes usage JSON to the key that getLastUsageJson reads.
 */
package com.galmedor.customer.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveLastUsageJson(json: String) { this[LAST_USAGE_JSON_KEY] = json }
