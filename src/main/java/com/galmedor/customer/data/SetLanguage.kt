/*
 * Writes the language code to the key that getLanguage reads.
 */
package com.galmedor.customer.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLanguage(lang: String) { this[LANGUAGE_KEY] = lang }
