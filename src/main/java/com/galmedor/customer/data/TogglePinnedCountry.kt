/*
 * Adds the code if it is missing and removes it if present, so calling it twice restores the
 * original set.
 */
package com.galmedor.customer.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.togglePinnedCountry(countryCode: String) {
    val current = this[PINNED_COUNTRIES_KEY] ?: emptySet()
    this[PINNED_COUNTRIES_KEY] = if (countryCode in current) current - countryCode else current + countryCode
}
