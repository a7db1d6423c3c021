package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.SimilarityGroupEntity

import kotlinx.coroutines.flow.FlowCollector

class VisibleGroupCountCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<List<SimilarityGroupEntity>> {
    override suspend fun emit(
        value: List<SimilarityGroupEntity>,
    ) {
            // Counts only the groups visibleSimilarityGroups would keep (more than one member), not every stored row.
            collector.emit(value.count { it.memberCount > 1 })
    }
}
