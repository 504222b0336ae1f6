/*
 * Flips whether a country code is pinned by delegating to AppPrefs.togglePinnedCountry.
 */
package com.galmedor.customer.ui

import android.content.Context
import com.galmedor.customer.data.AppPrefs

private suspend fun togglePinnedCountry(context: Context, code: String) {
    AppPrefs.togglePinnedCountry(context, code)
}
