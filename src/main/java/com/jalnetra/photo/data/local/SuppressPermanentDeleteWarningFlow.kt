/*
 * Turns a Preferences stream into the warning-suppression flag: each collect subscribes upstream
 * and re-emits every snapshot through SuppressPermanentDeleteWarningCollector, so an unset key
 * reads as false, meaning not suppressed.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decodes [Preferences] to the persisted permanent-delete warning suppression flag.
 */
internal class SuppressPermanentDeleteWarningFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SuppressPermanentDeleteWarningCollector(collector))
    }
}
