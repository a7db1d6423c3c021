/*
 * Converts each Preferences snapshot into the up-swipe action string for the wrapped collector.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UpGestureFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the key is unset, "OVERVIEW" is emitted instead.
        collector.emit(value[SettingsStore.KEY_GESTURE_UP] ?: "OVERVIEW")
    }
}
