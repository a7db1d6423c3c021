/*
 * Draws one unselected chip per available tag. Tapping a chip appends its label to the shared
 * selected-tag state.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AlbumScreenAvailableTagChips(
    private val availableTags: List<String>,
    private val selectedTags: MutableState<List<String>>
) {
    @Composable
    operator fun invoke(FlowRow: FlowRowScope) {
        for (label in availableTags) {
            SearchTagChip(label, false, {
                // The list is replaced rather than changed in place, so the state holds a new
                // value.
                selectedTags.value = (selectedTags.value + label);
            });
        }
    }
}
