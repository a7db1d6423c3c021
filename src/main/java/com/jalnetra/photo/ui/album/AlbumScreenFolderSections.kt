/*
 * Groups media items into folder sections, using the folder sort currently held in the shared
 * state.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState
import com.jalnetra.photo.domain.MediaItem

internal fun albumScreenFolderSections(items: List<MediaItem>, folderSort: MutableState<FolderSort>): List<FolderSection> {
    return buildFolderSections(items, folderSort.value)
}
