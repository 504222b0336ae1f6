package com.galmedor.customer.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of pinned country codes (empty set if none).
 */
val Context.pinnedCountriesFlow: Flow<Set<String>>
    get() = PinnedCountriesFlow(dataStore.data)

/**
 * Maps the preferences flow to the pinned-countries set via [PinnedCountriesCollector].
 */
internal class PinnedCountriesFlow(private val upstream: Flow<Preferences>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collection subscribes anew; any write to other preferences re-emits the current set
        // even when pins are unchanged.
        upstream.collect(PinnedCountriesCollector(collector))
    }
}
