/*
 * Stores app settings and cached server data in one Preferences DataStore, and the AppPrefs object
 * gives typed functions to read, write and observe them. Reads take the first snapshot of the data
 * flow, writes go through edit transactions, and the Flow functions emit again after every change
 * to the store. A missing key falls back to a default chosen per setting. Enum settings are stored
 * as lowercase strings and mapped back when read. The keys are internal so that the
 * MutablePreferences extensions in this package write to the same entries.
 */
package com.galmedor.customer.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * The delegate gives one DataStore per file name for the whole process, and every function and
 * extension here shares that instance; a second DataStore opened elsewhere on app_prefs would
 * conflict with it.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "app_prefs")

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
internal val PINNED_COUNTRIES_KEY = stringSetPreferencesKey("pinned_countries")
internal val LAST_ACCOUNT_JSON_KEY = stringPreferencesKey("last_account_json")
internal val LAST_USAGE_JSON_KEY = stringPreferencesKey("last_usage_json")
internal val SESSION_TOKEN_KEY = stringPreferencesKey("session_token")

object AppPrefs {

    // Returned whenever no language has been saved yet.
    const val DEFAULT_LANGUAGE = "fa"

    suspend fun getLanguage(context: Context): String {
        return context.dataStore.data.first()[LANGUAGE_KEY] ?: DEFAULT_LANGUAGE
    }

    suspend fun setLanguage(context: Context, lang: String) {
        context.dataStore.edit { it[LANGUAGE_KEY] = lang }
    }

    /**
     * Blocking variant for non-suspend call sites.
     */
    fun getLanguageBlocking(context: Context): String {
        // Blocks the calling thread until the first snapshot has been read from disk, and returns
        // the same result as getLanguage, including the default.
        return runBlocking {
            context.dataStore.data.first()[LANGUAGE_KEY] ?: DEFAULT_LANGUAGE
        }
    }

    fun killSwitchFlow(context: Context): Flow<Boolean> {
        // Emits again after any preference changes, not only this key, so collectors can receive
        // the same value more than once; a missing key counts as enabled.
        return context.dataStore.data.map { prefs ->
            prefs[KILL_SWITCH_KEY] ?: true
        }
    }

    suspend fun getKillSwitch(context: Context): Boolean {
        // Uses the same default of true as killSwitchFlow, so both agree before setKillSwitch is
        // first called.
        return context.dataStore.data.first()[KILL_SWITCH_KEY] ?: true
    }

    suspend fun setKillSwitch(context: Context, enabled: Boolean) {
        context.dataStore.edit { it[KILL_SWITCH_KEY] = enabled }
    }

    suspend fun getSplitTunnelMode(context: Context): SplitTunnelMode {
        // Absent or unknown strings all map to OFF, and so does the "off" that setSplitTunnelMode
        // writes.
        return when (context.dataStore.data.first()[SPLIT_TUNNEL_MODE_KEY]) {
            "allow" -> SplitTunnelMode.ALLOW_ONLY
            "block" -> SplitTunnelMode.BLOCK
            else -> SplitTunnelMode.OFF
        }
    }

    suspend fun setSplitTunnelMode(context: Context, mode: SplitTunnelMode) {
        context.dataStore.edit {
            // These strings must match the ones getSplitTunnelMode recognises; OFF is written as a
            // value rather than by removing the key.
            it[SPLIT_TUNNEL_MODE_KEY] = when (mode) {
                SplitTunnelMode.ALLOW_ONLY -> "allow"
                SplitTunnelMode.BLOCK -> "block"
                SplitTunnelMode.OFF -> "off"
            }
        }
    }

    suspend fun getSplitTunnelApps(context: Context): Set<String> {
        return context.dataStore.data.first()[SPLIT_TUNNEL_APPS_KEY] ?: emptySet()
    }

    suspend fun setSplitTunnelApps(context: Context, packages: Set<String>) {
        // Replaces the whole set, so adding or removing one package means passing the complete new
        // set.
        context.dataStore.edit { it[SPLIT_TUNNEL_APPS_KEY] = packages }
    }

    fun themeModeFlow(context: Context): Flow<ThemeMode> {
        // Uses the same toThemeMode mapping as getThemeMode, so an unset key emits SYSTEM.
        return context.dataStore.data.map { prefs ->
            prefs[THEME_MODE_KEY].toThemeMode()
        }
    }

    suspend fun getThemeMode(context: Context): ThemeMode {
        return context.dataStore.data.first()[THEME_MODE_KEY].toThemeMode()
    }

    suspend fun setThemeMode(context: Context, mode: ThemeMode) {
        context.dataStore.edit {
            it[THEME_MODE_KEY] = when (mode) {
                ThemeMode.LIGHT -> "light"
                ThemeMode.DARK -> "dark"
                ThemeMode.SYSTEM -> "system"
            }
        }
    }

    // A member extension, so outside AppPrefs it can only be called inside a with(AppPrefs) scope.
    // Matching is case-sensitive: null, "Dark" or any other string gives SYSTEM.
    internal fun String?.toThemeMode(): ThemeMode = when (this) {
        "light" -> ThemeMode.LIGHT
        "dark" -> ThemeMode.DARK
        else -> ThemeMode.SYSTEM
    }

    suspend fun getProxyShareEnabled(context: Context): Boolean {
        return context.dataStore.data.first()[PROXY_SHARE_ENABLED_KEY] ?: false
    }

    suspend fun setProxyShareEnabled(context: Context, enabled: Boolean) {
        context.dataStore.edit { it[PROXY_SHARE_ENABLED_KEY] = enabled }
    }

    suspend fun saveLastConnection(context: Context, subUrl: String, preferredTag: String?) {
        // The keys are written by the MutablePreferences extension of the same name, inside this
        // single edit.
        context.dataStore.edit { it.saveLastConnection(subUrl, preferredTag) }
    }

    suspend fun getLastSubUrl(context: Context): String? {
        return context.dataStore.data.first()[LAST_SUB_URL_KEY]
    }

    suspend fun getLastPreferredTag(context: Context): String? {
        return context.dataStore.data.first()[LAST_PREFERRED_TAG_KEY]
    }

    suspend fun getLastPingResults(context: Context): String? {
        return context.dataStore.data.first()[LAST_PING_RESULTS_KEY]
    }

    suspend fun getLastPingTime(context: Context): Long? {
        return context.dataStore.data.first()[LAST_PING_TIME_KEY]
    }

    suspend fun getLastPingSubUrl(context: Context): String? {
        return context.dataStore.data.first()[LAST_PING_SUB_URL_KEY]
    }

    suspend fun saveLastPingResults(context: Context, json: String, subUrl: String) {
        context.dataStore.edit {
            it[LAST_PING_RESULTS_KEY] = json
            // Results, wall-clock time in milliseconds and source URL are written in one
            // transaction, so the three stored values always change together.
            it[LAST_PING_TIME_KEY] = System.currentTimeMillis()
            it[LAST_PING_SUB_URL_KEY] = subUrl
        }
    }

    suspend fun getLastConfigText(context: Context): String? {
        return context.dataStore.data.first()[LAST_CONFIG_TEXT_KEY]
    }

    suspend fun getLastConfigTime(context: Context): Long? {
        return context.dataStore.data.first()[LAST_CONFIG_TIME_KEY]
    }

    suspend fun getLastConfigSubUrl(context: Context): String? {
        return context.dataStore.data.first()[LAST_CONFIG_SUB_URL_KEY]
    }

    suspend fun saveLastConfigText(context: Context, text: String, subUrl: String) {
        context.dataStore.edit {
            it[LAST_CONFIG_TEXT_KEY] = text
            // Same pattern as saveLastPingResults: text, timestamp and URL are stored together in
            // one edit.
            it[LAST_CONFIG_TIME_KEY] = System.currentTimeMillis()
            it[LAST_CONFIG_SUB_URL_KEY] = subUrl
        }
    }

    suspend fun getLastAccountJson(context: Context): String? {
        return context.dataStore.data.first()[LAST_ACCOUNT_JSON_KEY]
    }

    suspend fun saveLastAccountJson(context: Context, json: String) {
        context.dataStore.edit { it[LAST_ACCOUNT_JSON_KEY] = json }
    }

    suspend fun getLastUsageJson(context: Context): String? {
        return context.dataStore.data.first()[LAST_USAGE_JSON_KEY]
    }

    suspend fun saveLastUsageJson(context: Context, json: String) {
        context.dataStore.edit { it[LAST_USAGE_JSON_KEY] = json }
    }

    suspend fun getPinnedCountries(context: Context): Set<String> {
        return context.dataStore.data.first()[PINNED_COUNTRIES_KEY] ?: emptySet()
    }

    fun pinnedCountriesFlow(context: Context): Flow<Set<String>> {
        return context.dataStore.data.map { it[PINNED_COUNTRIES_KEY] ?: emptySet() }
    }

    suspend fun togglePinnedCountry(context: Context, countryCode: String) {
        context.dataStore.edit { prefs ->
            val current = prefs[PINNED_COUNTRIES_KEY] ?: emptySet()
            // The read and the write happen inside one edit, which DataStore runs one at a time.
            // Example: {"DE"} toggled with "DE" gives {}, and toggled with "FR" gives {"DE","FR"}.
            prefs[PINNED_COUNTRIES_KEY] = if (countryCode in current) current - countryCode else current + countryCode
        }
    }

    suspend fun getOrCreateProxyPassword(context: Context): String {
        val existing = context.dataStore.data.first()[PROXY_PASSWORD_KEY]
        // Once a password is stored it is returned unchanged, so a new one is generated only when
        // none exists.
        if (existing != null) return existing
        // The range gives exactly six decimal digits, 100000 to 999999 inclusive, drawn from
        // SecureRandom.
        val generated = (100000..999999).random(SecureRandom().asKotlinRandom()).toString()
        context.dataStore.edit { it[PROXY_PASSWORD_KEY] = generated }
        // Returns the generated value directly instead of reading it back from the store.
        return generated
    }

    suspend fun getSessionToken(context: Context): String? {
        return context.dataStore.data.first()[SESSION_TOKEN_KEY]
    }

    suspend fun saveSessionToken(context: Context, token: String) {
        context.dataStore.edit { it[SESSION_TOKEN_KEY] = token }
    }

    suspend fun clearSessionToken(context: Context) {
        // After removal, getSessionToken returns null again.
        context.dataStore.edit { it.remove(SESSION_TOKEN_KEY) }
    }

    suspend fun clearAccountCaches(context: Context) {
        context.dataStore.edit {
            // Both caches are cleared in one edit, so neither is left behind on its own; their
            // getters then return null.
            it.remove(LAST_ACCOUNT_JSON_KEY)
            it.remove(LAST_USAGE_JSON_KEY)
        }
    }
}
