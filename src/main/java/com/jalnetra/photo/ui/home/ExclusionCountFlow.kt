/*
 * Flow of exclusion counts: each collect subscribes to the row-list source and routes every list
 * through ExclusionCountCollector.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.SimilarityExclusionEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExclusionCountFlow(
    private val source: Flow<List<SimilarityExclusionEntity>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
            source.collect(ExclusionCountCollector(collector))
    }
}
