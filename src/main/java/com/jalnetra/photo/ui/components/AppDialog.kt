package com.jalnetra.photo.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jalnetra.photo.ui.theme.LocalThemeChrome

/**
 * Back press and outside taps call onDismissRequest unless switched off. The dismiss button uses
 * onDismissAction when it is given. confirmEnabled and confirmLoading are passed on to the action
 * row.
 */
@Composable
fun AppMessageDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismissRequest: () -> Unit,
    dismissLabel: String? = null,
    onDismissAction: (() -> Unit)? = null,
    tone: AppDialogTone = AppDialogTone.PRIMARY,
    icon: ImageVector = AppIcons.Info,
    confirmEnabled: Boolean = true,
    confirmLoading: Boolean = false,
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true
) {
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnClickOutside
        )
    ) {
        // A blank or whitespace-only message adds no body text, so only the title, icon and
        // actions show.
        AppDialogSurface(
            title = title,
            icon = icon,
            tone = tone,
            content = {
                if (message.isNotBlank()) {
                    Text(
                        text = message,
                        color = LocalThemeChrome.current.muted,
                        fontSize = 14.sp,
                        lineHeight = 21.sp
                    )
                }
            },
            actions = {
                // Without an explicit dismiss action, dismissing falls back to the dialog's dismiss request.
                AppDialogActions(
                    confirmLabel = confirmLabel,
                    onConfirm = onConfirm,
                    dismissLabel = dismissLabel,
                    onDismiss = onDismissAction ?: onDismissRequest,
                    tone = tone,
                    confirmEnabled = confirmEnabled,
                    confirmLoading = confirmLoading
                )
            }
        )
    }
}
