/*
 * Wraps a Flow of nullable index-state rows as a Flow of SimilarityIndexState: every collect
 * subscribes to the source and maps each row through SimilarityIndexStateCollector.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.SimilarityIndexStateEntity
import com.jalnetra.photo.domain.SimilarityIndexState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SimilarityIndexStateFlow(
    private val source: Flow<SimilarityIndexStateEntity?>,
    private val model: MediaViewModel,
) : Flow<SimilarityIndexState> {
    override suspend fun collect(
        collector: FlowCollector<SimilarityIndexState>,
    ) {
            source.collect(SimilarityIndexStateCollector(collector, model))
    }
}
