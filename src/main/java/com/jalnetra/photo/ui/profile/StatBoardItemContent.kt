/*
 * Holds the profile statistics, storage byte totals and achievement counts together with their
 * navigation callbacks. When invoked in a lazy item scope, it passes each of them unchanged, by
 * name, to StatBoard.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class StatBoardItemContent(
    private val organizedCount: Int,
    private val recycleBinSizeBytes: Long,
    private val releasedBytes: Long,
    private val onOpenRecycleBin: () -> Unit,
    private val onOpenOrganized: () -> Unit,
    private val achievementUnlocked: Int,
    private val achievementBadgeCount: Int,
    private val achievementStreak: Int,
    private val onOpenAchievements: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The values are fixed when the object is built, so the board shows new counts only after
        // the caller creates a new instance.
        StatBoard(
            organizedCount = organizedCount,
            recycleBinSizeBytes = recycleBinSizeBytes,
            releasedBytes = releasedBytes,
            onOpenRecycleBin = onOpenRecycleBin,
            onOpenOrganized = onOpenOrganized,
            achievementUnlocked = achievementUnlocked,
            achievementBadgeCount = achievementBadgeCount,
            achievementStreak = achievementStreak,
            onOpenAchievements = onOpenAchievements,
        )
    }
}
