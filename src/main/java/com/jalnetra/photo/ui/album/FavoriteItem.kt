/*
 * Shows the favorite filter under a titled FilterSection, with FavoriteItemContent drawing the
 * choices against the same shared filter state.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jalnetra.photo.domain.MediaFilter

internal class FavoriteItem(
    private val filter: androidx.compose.runtime.MutableState<MediaFilter>
) {
    @Composable
    fun LazyItemScope.Content() {
        FilterSection("收藏") {
            with(FavoriteItemContent(filter)) { Content() }
        }
    }
}
