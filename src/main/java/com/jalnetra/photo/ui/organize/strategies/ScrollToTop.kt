/*
 * Animates the lazy list to item 0, suspending until scrolling ends.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
