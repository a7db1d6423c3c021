/*
 * Runs the folder delete and then branches on its result. Only a removed folder, or one already
 * missing from disk, drops its stored record, queues a notice and bumps the folder epoch. Every
 * other outcome, including a thrown exception, clears the deleting flag and shows a long toast.
 */
package com.jalnetra.photo.ui.album

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.data.PublicFolderDeleteResult
import com.jalnetra.photo.domain.MediaType

import java.util.concurrent.CancellationException

/** 删除空文件夹：删目录、清记录并刷新文件夹列表；未删除或出错时结束删除中状态。 */
internal suspend fun deleteFolderAction(
    context: Context,
    path: String,
    name: String,
    type: MutableState<MediaType>,
    deletingFolder: MutableState<Boolean>,
    pendingFolderDeleteNotice: MutableState<String?>,
    folderEpoch: MutableIntState,
) {
    val result = try {
        deleteEmptyFolderResult(path, type)
    } catch (e: CancellationException) {
        deletingFolder.value = false
        throw e
    } catch (e: Exception) {
        deletingFolder.value = false
        Toast.makeText(
            context,
            "删除失败：${e.message ?: "请稍后重试"}",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    when (result) {
        // A folder already absent from disk counts as deleted, so its stale record is removed as
        // well.
        PublicFolderDeleteResult.Removed,
        PublicFolderDeleteResult.NotOnDisk,
        -> {
            AlbumFolderStore.remove(context, path, type.value)
            pendingFolderDeleteNotice.value = "已删除「$name」"
            // The deleting flag is left set on this path, and the epoch increment gives any reader
            // of folderEpoch a new value.
            folderEpoch.intValue = folderEpoch.intValue + 1
        }
        PublicFolderDeleteResult.NotEmpty -> {
            deletingFolder.value = false
            Toast.makeText(context, "文件夹里还有文件，未删除", Toast.LENGTH_LONG).show()
        }
        PublicFolderDeleteResult.Rejected -> {
            deletingFolder.value = false
            Toast.makeText(
                context,
                "此目录暂时无法删除，请至系统文件管理手动删除",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
