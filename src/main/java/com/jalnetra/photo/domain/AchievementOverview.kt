/*
 * Bundles achievement totals, streaks, metrics, footprints and trend days with per-badge progress,
 * and derives views from that badge list. The getters and functions recompute from badges on every
 * call. The default list holds one BadgeProgress per achievementDefinitions entry, each built with
 * 0L, false and null.
 */
package com.jalnetra.photo.domain

data class AchievementOverview(
    val total: AchievementTotals = AchievementTotals(),
    val month: AchievementTotals = AchievementTotals(),
    val currentStreak: Int = 0,
    val longestStreak: Int = 0,
    val metrics: Map<AchievementMetric, Long> = emptyMap(),
    val badges: List<BadgeProgress> = achievementDefinitions.map { BadgeProgress(it, 0L, false, null) },
    val footprints: List<AchievementFootprint> = emptyList(),
    val recentTrend: List<AchievementTrendDay> = emptyList(),
) {
    val unlockedCount: Int get() = badges.count { it.unlocked }

    fun byCategory(category: AchievementCategory): List<BadgeProgress> = badges
        .filter { it.definition.category == category }
        .sortedWith(compareBy({ it.definition.threshold }, { it.definition.sortOrder }))

    // Skips SPECIAL and any category with no badges; items use the same threshold-then-sortOrder
    // order as byCategory.
    val series: List<AchievementSeries> get() = AchievementCategory.entries
        .filter { it != AchievementCategory.SPECIAL }
        .mapNotNull { category ->
            val items = badges.filter { it.definition.category == category }
                .sortedWith(compareBy({ it.definition.threshold }, { it.definition.sortOrder }))
            if (items.isEmpty()) null else AchievementSeries(category, items)
        }

    // Recently unlocked specials first, then locked ones closest to completion, then older unlocks.
    fun featuredSpecials(now: Long, limit: Int = 2): List<BadgeProgress> {
        val specials = badges.filter { it.definition.isSpecial }
        // Recent means unlocked within 14 days of now. An unlock with a null unlockedAt falls to
        // tail and sorts last there.
        val recent = specials.filter {
            it.unlocked && it.unlockedAt != null && now - it.unlockedAt <= RECENT_UNLOCK_MS
        }.sortedByDescending { it.unlockedAt }
        val near = specials.filterNot { it.unlocked }.sortedByDescending { it.fraction }
        val tail = specials.filter { it.unlocked && it !in recent }.sortedByDescending { it.unlockedAt ?: 0L }
        // Example with limit 2: one recent unlock and three locked specials yield that unlock plus
        // the locked one with the highest fraction.
        return (recent + near + tail).take(limit)
    }

    companion object {
        private const val RECENT_UNLOCK_MS = 14L * 24 * 60 * 60 * 1000
    }
}
