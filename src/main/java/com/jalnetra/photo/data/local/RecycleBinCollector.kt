package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps raw [Preferences] to a recycle-bin enabled Boolean for [RecycleBinFlow].
 */
internal class RecycleBinCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    /**
     * A missing key yields true, so the recycle bin counts as enabled until false is stored.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.KEY_RECYCLE_BIN] ?: true)
    }
}
