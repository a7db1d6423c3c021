/*
 * A timestamped, labeled record of some kind, optionally carrying totals and a related achievement
 * definition.
 */
package com.jalnetra.photo.domain

data class AchievementFootprint(
    val kind: FootprintKind,
    val time: Long,
    val label: String,
    val totals: AchievementTotals = AchievementTotals(),
    val definition: AchievementDefinition? = null
)
