/*
 * Reads one category's badges in their stored order: last unlocked, first locked, and completed
 * once nothing is locked, including when empty.
 */
package com.jalnetra.photo.domain

data class AchievementSeries(
    val category: AchievementCategory,
    val items: List<BadgeProgress>,
) {
    val highestUnlocked: BadgeProgress? get() = items.lastOrNull { it.unlocked }
    val next: BadgeProgress? get() = items.firstOrNull { !it.unlocked }
    val completed: Boolean get() = next == null
}
