/*
 * Emits the startedAt of each achievement state, or 0L when the state is null, so downstream
 * always receives a Long.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.AchievementState

import kotlinx.coroutines.flow.FlowCollector

class StartedAtCollector(
    private val collector: FlowCollector<Long>,
) : FlowCollector<AchievementState?> {
    override suspend fun emit(
        value: AchievementState?,
    ) {
            collector.emit(value?.startedAt ?: 0L)
    }
}
