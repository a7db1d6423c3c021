/*
 * Exposes the right-swipe action as a Flow<String> by mapping upstream Preferences through
 * RightGestureFlowCollector.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RightGestureFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each upstream snapshot gives one downstream emission, in the same order.
        upstream.collect(RightGestureFlowCollector(collector))
    }
}
