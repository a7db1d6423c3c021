/*
 * Lets the user pick several media formats. It reads the formats set from the shared MediaFilter,
 * hands labelled options and two callbacks to FilterPills, and each callback writes back a copy
 * with only formats changed.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jalnetra.photo.domain.MediaFilter

@Composable
fun ColumnScope.FormatFilterContent(
    formats: List<String>,
    filterState: MutableState<MediaFilter>,
) {
    val formatOptions = formats.map { it to formatMimeLabel(it) }
    val selected = filterState.value.formats
    // An empty format set means no format restriction, so it is reported as unlimited.
    val unlimited = filterState.value.formats.isEmpty()
    val onClear = remember(filterState) {
        {
            filterState.value = filterState.value.copy(formats = emptySet())
            Unit
        }
    }
    // Reads filterState.value when called, not the captured selected, so the remembered lambda
    // never toggles against a stale set.
    val onToggle = remember(filterState) {
        { value: String ->
            val f = filterState.value
            // Example: formats {image/png} and toggling image/png gives an empty set, which counts
            // as unlimited again.
            val next = if (value in f.formats) f.formats - value else f.formats + value
            filterState.value = f.copy(formats = next)
            Unit
        }
    }
    FilterPills(formatOptions, selected, unlimited, onClear, onToggle)
}
