/*
 * Turns a Preferences flow into a ThemeMode flow: each snapshot passes through
 * ThemeModeFlowCollector, which uses the same mapping as themeModeFlow.
 */
package com.galmedor.customer.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlow(private val upstream: Flow<Preferences>) : Flow<ThemeMode> {
    override suspend fun collect(collector: FlowCollector<ThemeMode>) {
        upstream.collect(ThemeModeFlowCollector(collector))
    }
}
