/*
 * Sets the kill-switch flag inside a caller's edit transaction.
 */
package com.galmedor.customer.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setKillSwitch(enabled: Boolean) { this[KILL_SWITCH_KEY] = enabled }
