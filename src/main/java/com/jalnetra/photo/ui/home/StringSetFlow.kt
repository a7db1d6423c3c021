/*
 * Flow of string sets: each collect subscribes to the list source and deduplicates every emission
 * through StringSetCollector.
 */
package com.jalnetra.photo.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StringSetFlow(
    private val source: Flow<List<String>>,
) : Flow<Set<String>> {
    override suspend fun collect(
        collector: FlowCollector<Set<String>>,
    ) {
            source.collect(StringSetCollector(collector))
    }
}
