/*
 * Renders the body of an achievement detail dialog: the description, then the focused badge's
 * unlock status or progress, then an optional series ladder. Every input is fixed at construction,
 * and Content has a ColumnScope receiver, so it adds its children straight into the caller's
 * Column. Tapping a ladder row only reports that BadgeProgress through onSelect. Moving the focus
 * is left to the caller, which has to rebuild this object with new arguments.
 */
package com.jalnetra.photo.ui.achievement

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.domain.AchievementDefinition
import com.jalnetra.photo.domain.BadgeProgress
import com.jalnetra.photo.ui.theme.ThemeChrome

/** 成就详情内容：进度 + 系列阶梯 */
class AchievementDetailContent(
    private val definition: AchievementDefinition,
    private val chrome: ThemeChrome,
    private val focus: BadgeProgress,
    private val accent: Color,
    private val ladder: List<BadgeProgress>,
    private val onSelect: (BadgeProgress) -> Unit,
) {
    /** 成就详情内容：进度 + 系列阶梯 */
    @Composable
    fun ColumnScope.Content() {
        Text(
            definition.description,
            color = chrome.muted,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )

        Spacer(Modifier.height(12.dp))

        // An unlocked badge shows its formatted unlock date when unlockedAt is present. A null
        // unlockedAt falls back to a fixed unlocked label instead of leaving the line empty.
        if (focus.unlocked) {
            Text(
                focus.unlockedAt?.let { "${shortDate(it)} 解锁" } ?: "已解锁",
                color = accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        } else {
            // A locked badge shows a bar filled from focus.fraction, followed by the progress text
            // built from the same focus.
            ProgressBar(fraction = focus.fraction, height = 6)
            Spacer(Modifier.height(6.dp))
            Text(progressText(focus), color = chrome.onBackground, fontSize = 13.sp)
            // remainingHint may return null. The 4dp spacer sits inside the let so that no stray
            // gap appears when there is no hint.
            remainingHint(focus)?.let { hint ->
                Spacer(Modifier.height(4.dp))
                Text(hint, color = chrome.muted, fontSize = 12.sp)
            }
        }

        // With an empty ladder the divider, the series header and the list are all skipped, so the
        // content ends after the progress block.
        if (ladder.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(chrome.surfaceBorder),
            )
            Spacer(Modifier.height(12.dp))
            // Example: a ladder of 5 badges with 2 unlocked gives a header reading the category
            // title followed by 2/5.
            val unlocked = ladder.count { it.unlocked }
            Text(
                "${definition.category.title}系列  $unlocked/${ladder.size}",
                color = chrome.muted,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            // The list is capped at 240dp and scrolls past that height, so a long series cannot
            // push the dialog's actions off screen.
            Column(
                modifier = Modifier
                    .heightIn(max = 240.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The current row is picked by comparing definition ids against this dialog's
                // definition, not focus, and each row passes its own item to onSelect.
                ladder.forEach { item ->
                    SeriesDetailRow(
                        progress = item,
                        isCurrent = item.definition.id == definition.id,
                        onClick = { onSelect(item) },
                    )
                }
            }
        }
    }
}
