/*
 * Action area for the folder-organize guide dialog: one 知道了 button that hides the dialog and
 * saves, in the given scope, that the guide was seen.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.ui.components.AppDialogActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 操作说明：点「知道了」关闭弹窗并记为已看过。 */
internal class FolderOrganizeGuideDialog(
    private val scope: CoroutineScope,
    private val settings: SettingsStore,
    private val showOperateGuide: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on scope and settings, so the same lambda survives recompositions.
        val onConfirm = remember(scope, settings) {
            {
                showOperateGuide.value = false
                scope.launch { settings.setGuideSeenFolderOrganize(true) }
                // Makes the lambda return Unit instead of the Job from launch, matching a () ->
                // Unit callback.
                Unit
            }
        }
        AppDialogActions("知道了", onConfirm)
    }
}
