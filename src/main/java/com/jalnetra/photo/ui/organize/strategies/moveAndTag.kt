/*
 * Applies tags to one video and, when a destination is given, moves it there by rewriting its
 * MediaStore relative path. Tagging always happens first and is not undone if the move fails. On
 * success, the organize target is cleared and the folder is saved as the last video target. On
 * failure, the target stays set and a long toast is shown.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.data.MediaTagStore
import com.jalnetra.photo.data.resolveMediaFolderPath
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun moveAndTag(
    context: Context,
    target: MediaItem,
    tags: List<String>,
    destination: String?,
    items: List<MediaItem>,
    organizeTarget: MutableState<MediaItem?>,
    customVideoFolders: MutableState<List<String>>
) {
    // 标记
    MediaTagStore.applyTags(context, listOf(target.uri.toString()), tags)

    // 如果没有目标文件夹 → 仅标记，不移动
    if (destination.isNullOrBlank()) {
        // With no destination, the target is cleared at once and a toast reports the tags, or a
        // plain update message when the joined tags are blank.
        BigVideoStrategy.writeOrganizeTarget(organizeTarget, null)
        val tagStr = tags.joinToString("、")
        Toast.makeText(
            context,
            if (tagStr.isBlank()) "已更新标记" else "已标记 $tagStr",
            Toast.LENGTH_SHORT
        ).show()
        return
    }

    // 移动到目标文件夹
    val relativePath = resolveMediaFolderPath(destination, MediaType.VIDEO, items.map { it.relativePath } + BigVideoStrategy.readCustomVideoFolders(customVideoFolders))
    // The update runs on the IO dispatcher. Any thrown exception, or zero updated rows, counts as
    // a failed move.
    val moved = withContext(Dispatchers.IO) {
        runCatching {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            }
            context.contentResolver.update(target.uri, values, null, null) > 0
        }.getOrDefault(false)
    }

    if (moved) {
        AlbumFolderStore.setLastTarget(context, relativePath, MediaType.VIDEO)
        BigVideoStrategy.writeOrganizeTarget(organizeTarget, null)
        // For example, "Movies/Trips/" becomes "Trips".
        val folderName = relativePath.trimEnd('/').substringAfterLast('/')
        val tagStr = tags.joinToString("、")
        Toast.makeText(
            context,
            if (tagStr.isBlank()) "已归纳到 $folderName" else "已归纳到 $folderName，并标记 $tagStr",
            Toast.LENGTH_SHORT
        ).show()
    } else {
        Toast.makeText(context, "移动失败，请检查媒体管理权限", Toast.LENGTH_LONG).show()
    }
}
