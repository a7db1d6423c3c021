/*
 * Builds the body of the compression-profile dialog. It starts with a summary row holding the
 * number of targets and their combined original size. Below that is one choice card per
 * compression profile. Each card takes its resolution chip from the single sample item and sums
 * per-item estimates over all targets. Tapping a card writes that profile into the shared
 * selection state.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.data.CompressionProfile
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.formatBytes

internal fun compressionProfileContent(
    chrome: ThemeChrome,
    targets: List<MediaItem>,
    bytes: Long,
    sample: MediaItem,
    selected: MutableState<CompressionProfile>,
): @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(chrome.surface)
            .border(1.dp, chrome.surfaceBorder.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProfileSummaryStat(targets.size.toString(), "个视频", Modifier.weight(1f))
        // This thin vertical divider sits between the two weighted stats, which split the row's
        // width equally.
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(28.dp)
                .background(chrome.surfaceBorder.copy(alpha = 0.7f)),
        )
        ProfileSummaryStat(formatBytes(bytes), "原始大小", Modifier.weight(1f))
    }
    Spacer(Modifier.height(12.dp))
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        CompressionProfile.entries.forEach { profile ->
            val shortEdge = profile.targetShortEdgeFor(sample)
            val ranges = targets.map { item -> profile.estimateOutputRange(item) }
            // The low ends and the high ends are summed separately. With no targets, both folds
            // give 0, so the range reads 0 to 0.
            val estimate = ranges.fold(0L) { sum, range ->
                sum + range.first
            } to ranges.fold(0L) { sum, range ->
                sum + range.last
            }
            // The savings figure uses this point estimate, not the summed range, so it need not
            // fall inside the range shown on the card.
            val estimateSize = targets.fold(0L) { sum, item ->
                sum + profile.estimateOutputSize(item)
            }
            // The clamp keeps a larger estimate from showing negative savings: bytes 100 and an
            // estimate of 120 give 0, not -20.
            val savedRange = (bytes - estimateSize).coerceAtLeast(0L)
            CompressionProfileChoice(
                title = profile.label,
                description = when (profile) {
                    CompressionProfile.LIGHT -> "画质优先，保留更多细节"
                    CompressionProfile.BALANCED -> "画质与空间的均衡选择"
                    CompressionProfile.COMPACT -> "空间优先，文件体积更小"
                },
                chip = "${shortEdge}p",
                estimate = estimateRangeText(estimate.first, estimate.second),
                saved = formatBytes(savedRange),
                accent = profile == CompressionProfile.BALANCED,
                selected = selected.value == profile,
                onClick = {
                    recordCompressionUi("profile_select profile=${profile.name}")
                    selected.value = profile
                },
            )
        }
    }
}
