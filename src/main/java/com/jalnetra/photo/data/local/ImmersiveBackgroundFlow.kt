/*
 * Turns a Preferences stream into the immersive-background flag: each collect subscribes upstream
 * and re-emits every snapshot through ImmersiveBackgroundCollector, reading an unset key as true.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decodes [Preferences] to the persisted immersive-background flag.
 */
internal class ImmersiveBackgroundFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ImmersiveBackgroundCollector(collector))
    }
}
