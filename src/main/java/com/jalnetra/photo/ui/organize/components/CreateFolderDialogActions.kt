/*
 * Renders the create-folder dialog's confirm and cancel buttons, handing safeName to onCreate on
 * confirm.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.Composable
import com.jalnetra.photo.ui.components.AppDialogActions

@Composable
internal fun CreateFolderDialogActions(
    onCreate: (String) -> Unit,
    safeName: String,
    onDismiss: () -> Unit,
    invalid: Boolean
) {
    // Confirm is disabled while invalid is true, so onCreate cannot fire for a rejected name.
    AppDialogActions(
        "创建", { onCreate(safeName) }, "取消", onDismiss,
        confirmEnabled = !invalid
    )
}
