/*
 * Merges folder paths into one list for managedFolders: created paths come first, then the tree's
 * disk paths, with the tree's file map passed alongside.
 */
package com.jalnetra.photo.ui.album

import com.jalnetra.photo.data.PublicFolderFiles
import com.jalnetra.photo.data.PublicMediaFolderTree
import com.jalnetra.photo.domain.MediaItem

/** 合并已建文件夹与目录树路径后构建文件夹列表。 */
internal fun buildManagedFolders(
    media: List<MediaItem>,
    otherMedia: List<MediaItem>,
    otherLabel: String,
    created: List<String>,
    tree: PublicMediaFolderTree?,
): List<ManagedFolder> {
    // A null tree gives no disk paths and an empty file map, so only created paths reach
    // managedFolders.
    val disk = tree?.paths ?: emptyList()
    val files: Map<String, PublicFolderFiles> = tree?.files ?: emptyMap()
    return managedFolders(media, otherMedia, otherLabel, created + disk, files)
}
