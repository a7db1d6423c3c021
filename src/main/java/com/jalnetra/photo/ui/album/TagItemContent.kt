/*
 * Draws one pill per tag name and edits the selected tag set in the shared MediaFilter. Nothing is
 * drawn when the name list is empty.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jalnetra.photo.domain.MediaFilter

internal class TagItemContent(
    private val names: List<String>,
    private val filter: androidx.compose.runtime.MutableState<MediaFilter>
) {
    @Composable
    fun ColumnScope.Content() {
        if (names.isNotEmpty()) {
            FilterPills(
                names.map { it to it },
                filter.value.tags,
                filter.value.tags.isEmpty(),
                { filter.value = filter.value.copy(tags = emptySet()) },
                { t ->
                    // toggle the tag in the selected set
                    filter.value = filter.value.copy(
                        tags = if (t in filter.value.tags) filter.value.tags - t else filter.value.tags + t,
                    )
                },
            )
        }
    }
}
