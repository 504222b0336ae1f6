package com.galmedor.customer.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for [pinnedCountriesFlow]: emits the pinned-countries set from the preferences map (default empty).
 */
internal class PinnedCountriesCollector(private val collector: FlowCollector<Set<String>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields an empty set, never null, so subscribers need no null handling.
        collector.emit(value[PINNED_COUNTRIES_KEY] ?: emptySet())
    }
}
