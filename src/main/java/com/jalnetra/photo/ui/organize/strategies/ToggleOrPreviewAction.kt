/*
 * Handles a tap on an item. While selection mode is on, it toggles the item's URI in the selected
 * set; otherwise it opens the preview at the item's position in visibleItems.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.MutableState
import com.jalnetra.photo.domain.MediaItem

internal class ToggleOrPreviewAction(
    private val item: MediaItem,
    private val visibleItems: List<MediaItem>,
    private val selecting: MutableState<Boolean>,
    private val selectedUris: MutableState<Set<String>>,
    private val previewIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        val uri = item.uri.toString()
        if (BigVideoStrategy.readSelecting(selecting)) {
            BigVideoStrategy.writeSelectedUris(selectedUris, toggle(BigVideoStrategy.readSelectedUris(selectedUris), uri))
        } else {
            // indexOf yields -1 when the item is not in visibleItems.
            BigVideoStrategy.writePreviewIndex(previewIndex, visibleItems.indexOf(item))
        }
    }
}
