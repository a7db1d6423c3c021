/*
 * Draws one selected chip per chosen tag. Tapping a chip removes that tag from the shared
 * selected-tag state.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AlbumScreenSelectedTagChips(
    private val selectedTags: MutableState<List<String>>
) {
    @Composable
    operator fun invoke(FlowRow: FlowRowScope) {
        val selectedTags2 = selectedTags.value;
        for (tag in selectedTags2) {
            SearchTagChip(tag, true, {
                // Matching ignores case, so "Beach" also drops "beach". The filter keeps every
                // other entry in its order.
                selectedTags.value = (selectedTags.value.filter {
                    !it.equals(tag, true) });
            });
        }
    }
}
