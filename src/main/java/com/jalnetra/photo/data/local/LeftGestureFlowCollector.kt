/*
 * Pulls the left-swipe action from each Preferences snapshot and emits it as a String.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** “向左滑”动作，未设置时为 DELETE */
class LeftGestureFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Stored values pass through unchecked, and only an absent key is replaced by the default.
        collector.emit(value[SettingsStore.KEY_GESTURE_LEFT] ?: "DELETE")
    }
}
