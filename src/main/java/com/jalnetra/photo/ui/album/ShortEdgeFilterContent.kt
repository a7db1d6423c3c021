/*
 * Shows the short-edge range from the shared MediaFilter with fixed pixel presets. Any range
 * chosen is written back through copy, so the other filter fields stay as they were.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jalnetra.photo.domain.MediaFilter
import com.jalnetra.photo.domain.NumericRange

@Composable
fun ColumnScope.ShortEdgeFilterContent(filterState: MutableState<MediaFilter>) {
    val range = filterState.value.shortEdge
    val presets = listOf(480L, 720L, 1080L)
    // Keyed on filterState, so the same callback is kept across recompositions until the state
    // object changes.
    val onChange = remember(filterState) {
        { nr: NumericRange ->
            filterState.value = filterState.value.copy(shortEdge = nr)
        }
    }
    FilterRangePills("px", range, 1L, presets, onChange)
}
