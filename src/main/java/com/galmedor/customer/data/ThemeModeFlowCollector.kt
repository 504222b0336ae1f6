/*
 * Maps each Preferences snapshot to a ThemeMode and passes it downstream; with(AppPrefs) is needed
 * because toThemeMode is a member extension.
 */
package com.galmedor.customer.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlowCollector(private val collector: FlowCollector<ThemeMode>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val mode = with(AppPrefs) { value[THEME_MODE_KEY].toThemeMode() }
        collector.emit(mode)
    }
}
