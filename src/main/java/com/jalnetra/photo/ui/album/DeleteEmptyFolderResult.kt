/*
 * Moves the empty-folder delete onto the IO dispatcher so the calling coroutine need not block its
 * own thread.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState

import com.jalnetra.photo.data.PublicFolderDeleteResult
import com.jalnetra.photo.data.deletePublicMediaFolderIfEmpty
import com.jalnetra.photo.domain.MediaType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** IO 线程删除空文件夹，返回删除结果。 */
internal suspend fun deleteEmptyFolderResult(
    path: String,
    type: MutableState<MediaType>,
): PublicFolderDeleteResult = withContext(Dispatchers.IO) {
    // The media type is read once, when the IO block runs, so later changes to the state do not
    // affect this delete.
    deletePublicMediaFolderIfEmpty(path, type.value)
}
