package com.jalnetra.photo.ui.album

import com.jalnetra.photo.data.PublicMediaFolderTree
import com.jalnetra.photo.domain.MediaItem

/** 文件夹目录状态的快照。 */
private data class FolderCatalogSnapshot(
    val media: List<MediaItem>,
    val other: List<MediaItem>,
    val epoch: Int,
    val tree: PublicMediaFolderTree?,
    val folders: List<ManagedFolder>,
    val created: List<String>,
)
