/*
 * Jumps the grid to the anchor item instantly, suspending until scrolling finishes.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollToAnchor(
    gridState: LazyGridState,
    anchor: Int
) {
    gridState.scrollToItem(anchor)
}
