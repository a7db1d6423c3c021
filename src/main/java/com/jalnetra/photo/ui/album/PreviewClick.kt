/*
 * Captures a list and an index so a no-argument click callback opens the preview with that list at
 * that position.
 */
package com.jalnetra.photo.ui.album

import com.jalnetra.photo.domain.MediaItem

internal class PreviewClick(
        private val onPreview: Function2<List<MediaItem>, Int, Unit>,
        private val matches: List<MediaItem>,
        private val index: Int,
) : () -> Unit {
        override fun invoke() {
                onPreview(matches, index)
        }
}
