/*
 * Draws the action buttons of a dialog shown when the app cannot take the user straight to a
 * file's location. An optional in-app viewing button fills the top row, and two equal neutral
 * buttons sit side by side below it. The context, relative path and callbacks are fixed at
 * construction, and Content must be called from composition. Only the caller's onDismiss closes
 * the dialog. The clipboard button always calls it, and the file-manager button calls it only
 * after a successful launch.
 */
package com.jalnetra.photo.ui.organize.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.ui.components.AppDialogButton
import com.jalnetra.photo.ui.components.AppDialogTone
import com.jalnetra.photo.ui.util.openFileManagerHome

/** 弹窗操作区。 */
internal class MediaLocationFallbackDialogActions(
    private val context: Context,
    private val relativePath: String,
    private val onViewInApp: (() -> Unit)?,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The in-app button appears only when a callback was supplied; when it is null, the
            // column holds just the row of two buttons.
            if (onViewInApp != null) {
                AppDialogButton(
                    title = "在轻相册中查看",
                    onClick = onViewInApp,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons carry weight(1f), so each gets half of the row width left after the
                // 10 dp gap.
                AppDialogButton(
                    title = "打开文件管理器",
                    onClick = {
                        if (openFileManagerHome(context)) {
                            // The dialog closes only when openFileManagerHome reports success;
                            // otherwise it stays open and a long toast says no system file manager
                            // was found.
                            onDismiss()
                        } else {
                            Toast.makeText(context, "未找到系统文件管理器", Toast.LENGTH_LONG).show()
                        }
                    },
                    modifier = Modifier.weight(1f),
                    tone = AppDialogTone.NEUTRAL,
                )
                // Copies relativePath as plain text, then closes the dialog and shows a short
                // toast. The ?. call skips the copy when getSystemService returns null, and the
                // later steps run either way.
                AppDialogButton(
                    title = "复制路径",
                    onClick = {
                        context.getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText("文件路径", relativePath))
                        onDismiss()
                        Toast.makeText(context, "路径已复制", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.weight(1f),
                    tone = AppDialogTone.NEUTRAL,
                )
            }
        }
    }
}
