/*
 * Renders the new-folder dialog's create and cancel buttons. Create turns the typed name into a
 * Movies/ or Pictures/ relative path, adds it to the on-screen list and AlbumFolderStore, then
 * closes the dialog. Both buttons reset the name, so the next open starts empty.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.components.AppDialogActions

/**
 * 新建文件夹弹窗的创建/取消按钮行（[AppDialogActions]）。
 *
 * `isVideo` / `customFolders` / `context` / `mediaType` 由策略 Composable 传入，用于写入文件夹路径列表。
 *
 * 「创建」在名称去首尾空白后长度 >0 时可点，路径不在 [customFolders] 中时插到列表开头，并写入 [AlbumFolderStore]。
 */
internal class CreateFolderActions(
    private val context: Context,
    private val customFolders: SnapshotStateList<String>,
    private val isVideo: Boolean,
    private val mediaType: MediaType,
    private val newFolderName: MutableState<String>,
    private val showCreateFolder: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        AppDialogActions(
            confirmText = "创建",
            onConfirm = {
                val name = newFolderName.value.trim().replace('/', '_').replace('\\', '_')
                val base = if (isVideo) "Movies/" else "Pictures/"
                val newPath = "$base$name/"
                if (customFolders.none { it.equals(newPath, ignoreCase = true) }) {
                    customFolders.add(0, newPath)
                }
                AlbumFolderStore.add(context, newPath, mediaType)
                newFolderName.value = ""
                showCreateFolder.value = false
            },
            confirmEnabled = newFolderName.value.trim().isNotEmpty(),
            dismissLabel = "取消",
            onDismiss = {
                showCreateFolder.value = false
                newFolderName.value = ""
            },
        )
    }
}
