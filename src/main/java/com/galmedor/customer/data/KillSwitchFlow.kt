package com.galmedor.customer.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that emits whether the kill switch is enabled. Default true.
 */
val Context.killSwitchFlow: Flow<Boolean>
    get() = KillSwitchFlow(dataStore.data)

/**
 * Maps the preferences flow to the kill-switch boolean via [KillSwitchCollector].
 */
internal class KillSwitchFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection subscribes to the preferences flow anew and emits once per snapshot, so
        // unchanged values repeat when other keys change.
        upstream.collect(KillSwitchCollector(collector))
    }
}
