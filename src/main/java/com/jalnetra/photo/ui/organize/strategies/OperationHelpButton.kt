/*
 * Single acknowledge button for the operation help dialog. Confirming sets the shared visibility
 * flag to false, which hides the dialog. No dismiss action is passed.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.ui.components.AppDialogActions

/**
 * 操作说明弹窗中的「知道了」按钮，点击后关闭弹窗。
 *
 * 被调用者：直接调用 [AppDialogActions]（仅确定按钮，无取消分支）。
 */
internal class OperationHelpButton(
    private val showOperationHelp: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        AppDialogActions(
            confirmText = "知道了",
            onConfirm = { showOperationHelp.value = false },
        )
    }
}
