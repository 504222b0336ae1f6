package com.galmedor.customer.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Saves the last config URL and preferred server tag; a null tag removes the stored one.
 */
fun MutablePreferences.saveLastConnection(subUrl: String, preferredTag: String?) {
    set(LAST_SUB_URL_KEY, subUrl)
    // Removing on null keeps an older tag from being paired with the new URL.
    if (preferredTag != null) set(LAST_PREFERRED_TAG_KEY, preferredTag) else remove(LAST_PREFERRED_TAG_KEY)
}
