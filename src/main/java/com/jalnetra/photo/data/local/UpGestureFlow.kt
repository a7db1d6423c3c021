/*
 * Exposes the up-swipe action as a Flow<String> derived from a Preferences flow.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UpGestureFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // UpGestureFlowCollector does the mapping and supplies the default value for each
        // snapshot.
        upstream.collect(UpGestureFlowCollector(collector))
    }
}
