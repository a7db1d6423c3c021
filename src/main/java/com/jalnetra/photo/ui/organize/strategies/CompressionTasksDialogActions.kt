/*
 * Builds the compression-task dialog's button row as a composable function object, always with a
 * primary button that calls onDismiss.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.Composable
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.ui.components.AppDialogActions

internal class CompressionTasksDialogActions(
    private val onDismiss: () -> Unit,
    private val tasks: List<VideoCompressionTaskEntity>,
    private val onClear: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        AppDialogActions(
            primaryLabel = "完成",
            onPrimary = onDismiss,
            secondaryLabel = if (tasks.any { it.status in setOf("COMPLETE", "FAILED", "CANCELLED") }) "清除已结束" else null,
            onSecondary = onClear,
        )
    }
}
