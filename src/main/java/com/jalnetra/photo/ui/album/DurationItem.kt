/*
 * Puts the duration filter controls under a titled FilterSection inside a lazy list item.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalnetra.photo.domain.MediaFilter

internal class DurationItem(
    private val filter: androidx.compose.runtime.MutableState<MediaFilter>
) {
    @Composable
    fun LazyItemScope.Content() {
        FilterSection("时长") {
            // A new DurationItemContent is built on each composition and shares the caller's
            // filter state.
            with(DurationItemContent(filter)) { Content() }
        }
    }
}
