/*
 * Binds one photo to the preview callback as a no-argument click handler.
 */
package com.jalnetra.photo.ui.album

import com.jalnetra.photo.domain.MediaItem

class PhotoQualityPreviewAction(private val onPreview: (MediaItem) -> Unit, private val photo: MediaItem) : () -> Unit {
        override fun invoke() = onPreview(photo)
}
