/*
 * Begins selection mode from an item. It first switches selecting on, then toggles the item's URI
 * string in the selected set, so the new selection starts with that item.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.MutableState
import com.jalnetra.photo.domain.MediaItem

internal class StartSelectionAction(
    private val item: MediaItem,
    private val selecting: MutableState<Boolean>,
    private val selectedUris: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        BigVideoStrategy.writeSelecting(selecting, true)
        BigVideoStrategy.writeSelectedUris(selectedUris, toggle(BigVideoStrategy.readSelectedUris(selectedUris), item.uri.toString()))
    }
}
