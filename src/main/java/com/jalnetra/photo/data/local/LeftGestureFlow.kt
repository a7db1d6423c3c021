/*
 * Wraps a Preferences flow so that collectors receive the left-swipe action string for each
 * snapshot.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** “向左滑”动作，未设置时为 DELETE */
class LeftGestureFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect wraps the downstream collector anew and suspends until the upstream
        // collection ends or is cancelled.
        upstream.collect(LeftGestureFlowCollector(collector))
    }
}
