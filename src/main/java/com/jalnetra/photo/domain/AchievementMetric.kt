/*
 * Names the quantities an AchievementDefinition may refer to through its nullable metric field.
 */
package com.jalnetra.photo.domain

enum class AchievementMetric {
    TOTAL_ORGANIZED,
    TOTAL_ARCHIVED,
    TOTAL_RELEASED,
    LONGEST_STREAK,
    TOTAL_DELETED,
    TOTAL_COMPRESSED,
    MAX_SESSION_ORGANIZED,
    MAX_DAY_ORGANIZED
}
