/*
 * Flow of visible group counts: each collect subscribes to the group-row source, and
 * VisibleGroupCountCollector emits how many rows have memberCount above one.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.SimilarityGroupEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VisibleGroupCountFlow(
    private val source: Flow<List<SimilarityGroupEntity>>,
) : Flow<Int> {
    override suspend fun collect(
        collector: FlowCollector<Int>,
    ) {
            source.collect(VisibleGroupCountCollector(collector))
    }
}
