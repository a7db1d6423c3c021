/*
 * Shows a compressed video's details in a rounded card: source name, original size, compressed
 * size, bytes saved, profile label and output folder. Sizes are formatted by formatBytes. The
 * caller computes the saved amount and profile label and passes them in.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.formatBytes

@Composable
internal fun CompressedVideoDetailContent(
    chrome: ThemeChrome,
    task: VideoCompressionTaskEntity,
    saved: Long,
    profileLabel: String,
) {
    // Clip and border use the same 16dp shape, so the background and outline corners line up.
    // Padding comes last, so it insets the rows inside the border.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(chrome.surface)
                .border(1.dp, chrome.surfaceBorder.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        CompressedDetailRow("来源原视频", task.sourceName)
        CompressedDetailRow("原始大小", formatBytes(task.sourceSize))
        CompressedDetailRow("压缩版大小", formatBytes(task.actualOutputSize))
        // Formats the caller's saved value as given, without working it out from the two sizes
        // above.
        CompressedDetailRow("已节省", formatBytes(saved))
        CompressedDetailRow("压缩方案", profileLabel)
        // Shows the fixed folder constant, not a path taken from the task.
        CompressedDetailRow("压缩版位置", COMPRESSED_VIDEO_FOLDER)
    }
}
