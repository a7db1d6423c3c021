/*
 * Lazy list item for the achievements home that draws MonthCard from only the month part of the
 * held overview.
 */
package com.jalnetra.photo.ui.achievement

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.jalnetra.photo.domain.AchievementOverview

/** 成就首页：月度卡片 */
class AchievementHomeMonthItem(
    private val overview: AchievementOverview,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        MonthCard(overview.month)
    }
}
