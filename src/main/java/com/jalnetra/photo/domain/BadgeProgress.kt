/*
 * Tracks a badge's value against its definition.
 */
package com.jalnetra.photo.domain

/** 徽章的进度：当前值、是否解锁及解锁时间。*/
data class BadgeProgress(
    val definition: AchievementDefinition,
    val value: Long,
    val unlocked: Boolean,
    val unlockedAt: Long?,
) {
    /**
     * Unlocked gives 1; otherwise value/threshold is clamped to 0..1, so 30 of 120 gives 0.25.
     */
    val fraction: Float
        get() = if (unlocked) 1f else (value.toDouble() / definition.threshold).toFloat().coerceIn(0f, 1f)
}
