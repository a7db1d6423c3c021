/*
 * Fetches the video folder tree from the shared store and discards both the result and any
 * exception.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.PublicMediaFolderTreeStore
import com.jalnetra.photo.domain.MediaType

suspend fun loadVideoFolderTree() {
    runCatching { PublicMediaFolderTreeStore.get(MediaType.VIDEO) }
}
