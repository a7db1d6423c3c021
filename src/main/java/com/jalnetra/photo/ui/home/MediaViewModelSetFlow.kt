/*
 * Turns each list from the upstream flow into a set and emits it, one set per list.
 */
package com.jalnetra.photo.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MediaViewModelSetFlow(
    private val upstream: Flow<List<String>>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Duplicate strings collapse, and an empty list still emits an empty set.
        upstream.collect { values -> collector.emit(values.toSet()) }
    }
}
