/*
 * Split-tunnel choices offered in the settings and stored through AppPrefs.
 */
package com.galmedor.customer.data

enum class SplitTunnelMode { OFF, ALLOW_ONLY, BLOCK }
