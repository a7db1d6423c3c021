/*
 * Renders one review grid cell by index. It looks up the item and marks it when its URI string is
 * in the draft's delete set, then draws a ReviewPhotoTile whose four callbacks each pass that item
 * to the matching handler.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.jalnetra.photo.domain.MediaItem

private class ReviewPickPageItemContent(
    private val items: List<MediaItem>,
    private val draft: SimilarityReviewDraft,
    private val onPreview: (MediaItem) -> Unit,
    private val onToggle: (MediaItem) -> Unit,
    private val onExclude: (MediaItem) -> Unit,
    private val onDetail: (MediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Matching is by URI string, so the draft must hold uri.toString() values for a tile to
        // appear marked.
        val marked = item.uri.toString() in draft.deleteUris
        ReviewPhotoTile(
            item = item,
            marked = marked,
            onOpen = { onPreview(item) },
            onToggleDelete = { onToggle(item) },
            onExclude = { onExclude(item) },
            onDetail = { onDetail(item) },
        )
    }
}
