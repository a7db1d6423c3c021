package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps raw [Preferences] to a permanent-delete warning Boolean for [SuppressPermanentDeleteWarningFlow].
 */
internal class SuppressPermanentDeleteWarningCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    /**
     * A missing key yields false, so suppression stays off until true is explicitly stored.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.KEY_SUPPRESS_PERMANENT_DELETE_WARNING] ?: false)
    }
}
