/*
 * Binds the duration field of the shared MediaFilter to FilterRangePills and writes each chosen
 * range back by copying the filter.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jalnetra.photo.domain.MediaFilter

internal class DurationItemContent(
    private val filter: androidx.compose.runtime.MutableState<MediaFilter>
) {
    @Composable
    fun ColumnScope.Content() {
        FilterRangePills(
            "秒",
            filter.value.duration,
            1000L,
            listOf(30L, 60L, 300L),
            { filter.value = filter.value.copy(duration = it) },
        )
    }
}
