package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.SimilarityGroupEntity
import com.jalnetra.photo.domain.visibleSimilarityGroups

import kotlinx.coroutines.flow.FlowCollector

class VisibleGroupCountCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<List<SimilarityGroupEntity>> {
    override suspend fun emit(
        value: List<SimilarityGroupEntity>,
    ) {
            // Counts only the groups visibleSimilarityGroups keeps, not every stored row.
            collector.emit(visibleSimilarityGroups(value).size)
    }
}
