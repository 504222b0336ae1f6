package com.galmedor.customer.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for [killSwitchFlow]: emits the kill-switch boolean from the preferences map (default true).
 */
internal class KillSwitchCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key counts as enabled, so the kill switch stays on until explicitly turned
        // off.
        collector.emit(value[KILL_SWITCH_KEY] ?: true)
    }
}
