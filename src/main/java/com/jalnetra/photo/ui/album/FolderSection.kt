/*
 * Holds one folder's path, display name and the media items listed under it.
 */
package com.jalnetra.photo.ui.album

import com.jalnetra.photo.domain.MediaItem

internal data class FolderSection(
    val path: String,
    val name: String,
    val items: List<MediaItem>,
)
