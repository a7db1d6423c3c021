/*
 * Shows the file-size filter as range pills in MB with presets 5, 10 and 100, storing the chosen
 * range in the bytes field of the shared filter state.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.jalnetra.photo.domain.MediaFilter
import com.jalnetra.photo.domain.NumericRange

/** 按文件大小（MB）筛选的内容 */
internal class MediaFilterSizeSection(
    private val filterState: MutableState<MediaFilter>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        val bytes = filterState.value.bytes
        // Presets are whole MB counts; with the unit of 1,000,000 the pills use decimal megabytes,
        // so 10 stands for 10,000,000 bytes.
        val sizeOptions = listOf(5L, 10L, 100L)
        val onBytesChange = remember(filterState) {
            { range: NumericRange -> filterState.value = filterState.value.copy(bytes = range) }
        }
        FilterRangePills(
            suffix = "MB",
            range = bytes,
            unit = 1_000_000L,
            presets = sizeOptions,
            onRangeChange = onBytesChange,
        )
    }
}
