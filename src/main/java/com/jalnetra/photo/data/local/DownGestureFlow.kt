/*
 * Exposes the down-swipe action as a Flow<String> that is read from a Preferences flow.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DownGestureFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect starts its own upstream collection through a fresh wrapping collector.
        upstream.collect(DownGestureFlowCollector(collector))
    }
}
