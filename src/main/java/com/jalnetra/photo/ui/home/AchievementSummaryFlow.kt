/*
 * Exposes a Flow of AchievementSummary over a Flow of node-row lists: every collect call
 * subscribes to the source anew and wraps its collector in AchievementSummaryCollector.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.AchievementNodeEntity
import com.jalnetra.photo.domain.AchievementSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AchievementSummaryFlow(
    private val source: Flow<List<AchievementNodeEntity>>,
) : Flow<AchievementSummary> {
    override suspend fun collect(
        collector: FlowCollector<AchievementSummary>,
    ) {
            source.collect(AchievementSummaryCollector(collector))
    }
}
