/*
 * Dialog action row for achievement detail with a single confirm button; confirming calls the
 * supplied onDismiss callback.
 */
package com.jalnetra.photo.ui.achievement

import androidx.compose.runtime.Composable

import com.jalnetra.photo.ui.components.AppDialogActions

class AchievementDetailActions(
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        AppDialogActions(
            confirmText = "知道了",
            onConfirm = onDismiss,
        )
    }
}
