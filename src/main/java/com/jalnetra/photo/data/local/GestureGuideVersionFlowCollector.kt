/*
 * Reads the guide version key from each Preferences snapshot and emits it downstream as an Int.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * 手势引导版本号，未设置时为 0。
 */
class GestureGuideVersionFlowCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The elvis fallback keeps the emitted value a non-null Int.
        collector.emit(value[SettingsStore.KEY_GESTURE_GUIDE_VERSION] ?: 0)
    }
}
