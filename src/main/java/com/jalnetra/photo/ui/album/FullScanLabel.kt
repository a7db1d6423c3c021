/*
 * Builds the full-rescan button text. It shows "Full analysis in progress…" only when a request is
 * active and it is a forced rebuild, which is the case the incremental label does not claim.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

fun FullScanLabel(
    requested: MutableState<Boolean>,
    forceRebuild: MutableState<Boolean>
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (isRequested(requested) && isForceRebuild(forceRebuild)) "正在全量分析…" else "重新全量分析",
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
}
