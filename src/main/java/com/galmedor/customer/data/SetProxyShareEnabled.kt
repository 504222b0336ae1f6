/*
 * Sets the proxy-sharing flag inside a caller's existing edit transaction.
 */
package com.galmedor.customer.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setProxyShareEnabled(enabled: Boolean) { this[PROXY_SHARE_ENABLED_KEY] = enabled }
