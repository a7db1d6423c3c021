/*
 * Renders three pills for the favorite filter: any, favorited only and not favorited. The selected
 * pill is the one whose value equals filter.favorite.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.domain.MediaFilter

internal class FavoriteItemContent(
    private val filter: androidx.compose.runtime.MutableState<MediaFilter>
) {
    @Composable
    fun ColumnScope.Content() {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // null means no favorite restriction
            listOf(null to "不限", true to "已收藏", false to "未收藏").forEach { (value, label) ->
                FilterPill(label, filter.value.favorite == value) {
                    // Tapping writes a copy with only favorite changed. Tapping the selected pill
                    // sets the same value again.
                    filter.value = filter.value.copy(favorite = value)
                }
            }
        }
    }
}
