/*
 * Holds the items to move, their target path and any items already moved.
 */
package com.jalnetra.photo.data

import com.jalnetra.photo.domain.MediaItem

data class MediaMoveRequest(
    val items: List<MediaItem>,
    val targetPath: String,
    val alreadyMoved: List<MediaItem> = emptyList(),
)
