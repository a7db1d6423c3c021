package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps raw [Preferences] to a total-saved Long for [TotalSavedFlow].
 */
internal class TotalSavedCollector(
    private val collector: FlowCollector<Long>,
) : FlowCollector<Preferences> {
    /**
     * A missing key yields 0L. This emits for every snapshot, even when this key is unchanged.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.KEY_TOTAL_SAVED] ?: 0L)
    }
}
