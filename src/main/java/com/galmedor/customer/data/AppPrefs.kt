package com.galmedor.customer.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per file name; renaming "app_prefs" abandons saved settings.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "app_prefs")

/**
 * These name strings identify stored values, so changing one loses what was saved under it.
 */
internal val LANGUAGE_KEY = stringPreferencesKey("language")
internal val KILL_SWITCH_KEY = booleanPreferencesKey("kill_switch")
internal val SPLIT_TUNNEL_MODE_KEY = stringPreferencesKey("split_tunnel_mode")
internal val SPLIT_TUNNEL_APPS_KEY = stringSetPreferencesKey("split_tunnel_apps")
internal val THEME_MODE_KEY = stringPreferencesKey("theme_mode")
internal val PROXY_SHARE_ENABLED_KEY = booleanPreferencesKey("proxy_share_enabled")
internal val PROXY_PASSWORD_KEY = stringPreferencesKey("proxy_password")

internal val LAST_SUB_URL_KEY = stringPreferencesKey("last_sub_url")
internal val LAST_PREFERRED_TAG_KEY = stringPreferencesKey("last_preferred_tag")
internal val LAST_PING_RESULTS_KEY = stringPreferencesKey("last_ping_results")
internal val LAST_PING_TIME_KEY = longPreferencesKey("last_ping_time")
internal val LAST_PING_SUB_URL_KEY = stringPreferencesKey("last_ping_sub_url")
internal val LAST_CONFIG_TEXT_KEY = stringPreferencesKey("last_config_text")
internal val LAST_CONFIG_TIME_KEY = longPreferencesKey("last_config_time")
internal val LAST_CONFIG_SUB_URL_KEY = stringPreferencesKey("last_config_sub_url")
/**
 * Being a set, each code appears at most once, which togglePinnedCountry relies on.
 */
internal val PINNED_COUNTRIES_KEY = stringSetPreferencesKey("pinned_countries")
internal val LAST_ACCOUNT_JSON_KEY = stringPreferencesKey("last_account_json")
internal val LAST_USAGE_JSON_KEY = stringPreferencesKey("last_usage_json")
