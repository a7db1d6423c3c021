/*
 * Lazy list item for the achievements home that passes the whole held overview to TotalCard for
 * the summary card.
 */
package com.jalnetra.photo.ui.achievement

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.jalnetra.photo.domain.AchievementOverview

/** 成就首页：总览卡片 */
class AchievementHomeOverviewItem(
    private val overview: AchievementOverview,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        TotalCard(overview)
    }
}
