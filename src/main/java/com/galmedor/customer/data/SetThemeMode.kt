/*
 * Stores the raw string; anything except "light"/"dark" reads back as SYSTEM.
 */
package com.galmedor.customer.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setThemeMode(value: String) { this[THEME_MODE_KEY] = value }
