/*
 * Removes ten cached account, usage, config, ping and connection entries from a preferences edit,
 * leaving the kill switch, pinned countries and proxy password in place.
 */
package com.galmedor.customer.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Clears all account-scoped cache fields from a [MutablePreferences] block.
 */
fun MutablePreferences.clearAccountCaches() {
    remove(LAST_ACCOUNT_JSON_KEY)
    remove(LAST_USAGE_JSON_KEY)
    remove(LAST_CONFIG_TEXT_KEY)
    // Text, time and URL are removed together, matching how saveLastConfigText writes them as one
    // set.
    remove(LAST_CONFIG_TIME_KEY)
    remove(LAST_CONFIG_SUB_URL_KEY)
    remove(LAST_PING_RESULTS_KEY)
    remove(LAST_PING_TIME_KEY)
    remove(LAST_PING_SUB_URL_KEY)
    remove(LAST_SUB_URL_KEY)
    remove(LAST_PREFERRED_TAG_KEY)
}
