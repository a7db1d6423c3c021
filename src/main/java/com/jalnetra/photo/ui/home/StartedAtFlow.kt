/*
 * Flow of start timestamps: each collect subscribes to the nullable AchievementState source
 * through StartedAtCollector, which emits 0L for a missing state.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.AchievementState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StartedAtFlow(
    private val source: Flow<AchievementState?>,
) : Flow<Long> {
    override suspend fun collect(
        collector: FlowCollector<Long>,
    ) {
            source.collect(StartedAtCollector(collector))
    }
}
