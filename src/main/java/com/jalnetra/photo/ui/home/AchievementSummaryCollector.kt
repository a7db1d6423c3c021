/*
 * Turns each emitted list of achievement node rows into one AchievementSummary through
 * summarizeAchievements and forwards that summary to the wrapped downstream collector.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.AchievementNodeEntity
import com.jalnetra.photo.domain.AchievementSummary
import com.jalnetra.photo.domain.summarizeAchievements

import kotlinx.coroutines.flow.FlowCollector

class AchievementSummaryCollector(
    private val collector: FlowCollector<AchievementSummary>,
) : FlowCollector<List<AchievementNodeEntity>> {
    override suspend fun emit(
        value: List<AchievementNodeEntity>,
    ) {
            collector.emit(summarizeAchievements(value))
    }
}
