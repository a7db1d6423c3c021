/*
 * Holds cumulative counters, each defaulting to zero.
 */
package com.jalnetra.photo.domain

/** 累计成绩与活跃天数。*/
data class AchievementTotals(
    val organized: Long = 0,
    val archived: Long = 0,
    val deleted: Long = 0,
    val compressed: Long = 0,
    val releasedBytes: Long = 0,
    val activeDays: Int = 0,
) {
    /**
     * Ignores activeDays, so totals with only active days still count as empty.
     */
    val isEmpty: Boolean
        get() = organized == 0L && archived == 0L && deleted == 0L &&
            compressed == 0L && releasedBytes == 0L
}
