/*
 * Builds the dialog's button row: the primary button passes onConfirm whichever profile the shared
 * selection state holds at click time, and the secondary button calls onDismiss.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.CompressionProfile
import com.jalnetra.photo.ui.components.AppDialogActions

internal fun compressionProfileActions(
    onConfirm: (CompressionProfile) -> Unit,
    onDismiss: () -> Unit,
    selected: MutableState<CompressionProfile>,
): @Composable () -> Unit = {
    AppDialogActions(
        primaryLabel = "加入压缩队列",
        onPrimary = { onConfirm(selected.value) },
        secondaryLabel = "取消",
        onSecondary = onDismiss,
    )
}
