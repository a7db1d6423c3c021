/*
 * Wraps a delete callback and one photo as a no-argument click handler.
 */
package com.jalnetra.photo.ui.album

import com.jalnetra.photo.domain.MediaItem

class PhotoQualityDeleteAction(private val onDelete: (MediaItem) -> Unit, private val photo: MediaItem) : () -> Unit {
        override fun invoke() = onDelete(photo)
}
