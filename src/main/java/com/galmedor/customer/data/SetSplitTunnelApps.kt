/*
 * Replaces the whole stored package set; it does not merge with it.
 */
package com.galmedor.customer.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSplitTunnelApps(packages: Set<String>) { this[SPLIT_TUNNEL_APPS_KEY] = packages }
