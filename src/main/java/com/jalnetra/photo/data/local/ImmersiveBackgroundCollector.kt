package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps raw [Preferences] to an immersive-background Boolean for [ImmersiveBackgroundFlow].
 */
internal class ImmersiveBackgroundCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    /**
     * A missing key yields true, so the flag reads as on until false is stored.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.KEY_IMMERSIVE_BG] ?: true)
    }
}
