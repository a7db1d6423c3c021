/*
 * Turns a Preferences stream into the total-saved count: each collect subscribes upstream and
 * re-emits every snapshot through TotalSavedCollector, reading an unset key as 0L.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decodes [Preferences] to the persisted total-saved count.
 */
internal class TotalSavedFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(TotalSavedCollector(collector))
    }
}
