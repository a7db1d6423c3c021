/*
 * Builds the text for the incremental analysis button, picking one of three labels from the
 * request flags and from whether any quality rows exist yet.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.local.PhotoQualityEntity

/**
 * Returns a RowScope composable lambda instead of composing directly, so the caller can use it as
 * a row's content.
 */
fun AnalyzeLabel(
    currentRows: List<PhotoQualityEntity>,
    requested: MutableState<Boolean>,
    forceRebuild: MutableState<Boolean>
): @Composable RowScope.() -> Unit = {
    Text(
        text = when {
            // Checked first: an active request that is not a forced rebuild shows "Analyzing…". A
            // forced rebuild falls through, because its progress appears on the full-scan label.
            isRequested(requested) && !isForceRebuild(forceRebuild) -> "正在分析…"
            // No rows yet offers to start analysis; otherwise it offers to check for new photos.
            currentRows.isEmpty() -> "开始分析（测试）"
            else -> "检查新照片"
        },
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
}
