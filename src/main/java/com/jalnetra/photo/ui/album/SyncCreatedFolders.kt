package com.jalnetra.photo.ui.album

import android.content.Context
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.domain.MediaType

/** 按当前媒体类型同步已登记的文件夹路径。 */
internal fun syncCreatedFolders(
    context: Context,
    relativePaths: List<String>,
    typeDelegate: MutableState<MediaType>,
): List<String> = AlbumFolderStore.syncWithMedia(context, typeDelegate.value, relativePaths)
