/*
 * Feeds a collector with achievement overviews rebuilt from the latest visible sessions and
 * unlocks for the given key. combine waits until both sources have emitted, then recomputes on
 * every new value, stamping each rebuild with the current time.
 */
package com.jalnetra.photo.data

import com.jalnetra.photo.domain.AchievementOverview
import com.jalnetra.photo.domain.buildAchievementOverview
import com.jalnetra.photo.data.local.AchievementSessionEntity
import com.jalnetra.photo.data.local.AchievementUnlockEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal suspend fun AchievementRepository.observeOverviewTransform(
    collector: FlowCollector<AchievementOverview>,
    s: String?
) {
    // If a code appears twice among unlocks, associate keeps the later entry's unlock time.
    val flow = combine(
        sessions.observeVisible(s),
        sessions.observeUnlocks(s.orEmpty())
    ) { entities: List<AchievementSessionEntity>, unlocks: List<AchievementUnlockEntity> ->
        buildAchievementOverview(
            entities,
            unlocks.associate { it.code to it.unlockedAt },
            System.currentTimeMillis()
        )
    }
    // Suspends until the combined flow completes or the caller is cancelled.
    collector.emitAll(flow)
}
