package com.jalnetra.photo.domain

/**
 * netBytes is stored as passed, not computed from releasedBytes and addedBytes.
 */
data class AchievementSummary(
    val organizedCount: Int = 0,
    val releasedBytes: Long = 0L,
    val addedBytes: Long = 0L,
    val netBytes: Long = 0L,
)
