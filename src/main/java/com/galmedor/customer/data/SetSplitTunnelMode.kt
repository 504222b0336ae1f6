/*
 * Stores the raw string unchecked; anything except "allow"/"block" reads back as OFF.
 */
package com.galmedor.customer.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSplitTunnelMode(value: String) { this[SPLIT_TUNNEL_MODE_KEY] = value }
