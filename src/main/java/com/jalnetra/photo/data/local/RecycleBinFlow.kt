/*
 * Turns a Preferences stream into the recycle-bin flag: each collect subscribes upstream and
 * re-emits every snapshot through RecycleBinCollector, so an unset key reads as enabled (true).
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decodes [Preferences] to the persisted recycle-bin enabled flag.
 */
internal class RecycleBinFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(RecycleBinCollector(collector))
    }
}
