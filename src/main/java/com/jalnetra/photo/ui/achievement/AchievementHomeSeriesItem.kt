/*
 * Draws one series card inside a Row. The RowScope receiver gives access to weight(1f), so sibling
 * cards share the row's width equally. A tap forwards the series to onOpenSeries.
 */
package com.jalnetra.photo.ui.achievement

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jalnetra.photo.domain.AchievementSeries

/** 成就首页：勋章系列卡片 */
class AchievementHomeSeriesItem(
    private val onOpenSeries: (AchievementSeries) -> Unit,
) {
    @Composable
    operator fun RowScope.invoke(series: AchievementSeries) {
        SeriesCard(
            series = series,
            modifier = Modifier.weight(1f),
            onClick = { onOpenSeries(series) },
        )
    }
}
