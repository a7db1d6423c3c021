/*
 * Lazy list item for the achievements home that passes the whole held overview to RecentTrendCard
 * for the recent trend display.
 */
package com.jalnetra.photo.ui.achievement

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.jalnetra.photo.domain.AchievementOverview

/** 成就首页：近期趋势 */
class AchievementHomeTrendItem(
    private val overview: AchievementOverview,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        RecentTrendCard(overview)
    }
}
