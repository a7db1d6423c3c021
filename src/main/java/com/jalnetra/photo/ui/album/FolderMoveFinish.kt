/*
 * Finishes the two kinds of move in the album manager and supplies the write grant a blocked move
 * needs. writePermissionSender returns the system-supplied sender when there is one, otherwise
 * builds one from the blocked items' URIs. settleFolderMove ends a whole-folder move: it may
 * rewrite stored paths, may remove the emptied source, invalidates the cached folder tree, reports
 * any error and resets the screen's move state. finishItemsMove records the target only when
 * something moved.
 */
package com.jalnetra.photo.ui.album

import android.content.Context
import android.content.IntentSender
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.data.PublicMediaFolderTreeStore
import com.jalnetra.photo.data.createMediaWriteSender
import com.jalnetra.photo.data.deletePublicMediaFolderIfEmpty
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType

/** 被拦下的项的写入授权：优先用系统给的，否则为这些项新建一个。 */
internal fun writePermissionSender(context: Context, blocked: List<MediaItem>, sender: IntentSender?): IntentSender? =
    sender ?: createMediaWriteSender(context, blocked.map { it.uri })

/** 文件夹移动结束：登记新路径、按需删除空的原目录、解除忙碌。 */
internal fun settleFolderMove(
    context: Context,
    onMediaMoved: () -> Unit,
    folderType: MutableState<MediaType>,
    deleteAfterMove: MutableState<Boolean>,
    folderToMove: MutableState<ManagedFolder?>,
    busy: MutableState<Boolean>,
    moveToken: MutableIntState,
    sourceFolder: ManagedFolder,
    targetPath: String,
    moved: List<MediaItem>,
    error: String?,
) {
    // Stored paths are moved to the target unless the move failed without moving anything.
    if (error == null || moved.isNotEmpty()) AlbumFolderStore.renamePrefix(context, sourceFolder.path, targetPath, folderType.value)
    if (deleteAfterMove.value) deletePublicMediaFolderIfEmpty(sourceFolder.path, folderType.value)
    PublicMediaFolderTreeStore.invalidate(folderType.value)
    if (error != null) Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    if (moved.isNotEmpty()) onMediaMoved()
    folderToMove.value = null
    busy.value = false
    // Bumped last, after busy is cleared, on every settled folder move, successful or not.
    moveToken.intValue++
}

/** 文件移动结束：记下目标为最近一次的去处。 */
internal fun finishItemsMove(context: Context, type: MediaType, targetPath: String, moved: List<MediaItem>) {
    if (moved.isNotEmpty()) AlbumFolderStore.setLastTarget(context, targetPath, type)
    PublicMediaFolderTreeStore.invalidate(type)
}
