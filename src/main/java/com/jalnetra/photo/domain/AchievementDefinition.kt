/*
 * Describes one achievement: its category, a threshold in some unit, display text, icon key and
 * sort order; metric may be null.
 */
package com.jalnetra.photo.domain

data class AchievementDefinition(
    val id: String,
    val category: AchievementCategory,
    val title: String,
    val description: String,
    val threshold: Long,
    val unit: AchievementUnit,
    val iconKey: String,
    val sortOrder: Int,
    val metric: AchievementMetric?,
    val isSpecial: Boolean = false
)
