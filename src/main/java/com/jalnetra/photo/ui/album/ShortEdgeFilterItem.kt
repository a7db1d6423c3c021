/*
 * Places the short-edge resolution filter inside a titled FilterSection, passing the shared filter
 * state straight through.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.domain.MediaFilter

@Composable
fun LazyItemScope.ShortEdgeFilterItem(filterState: MutableState<MediaFilter>) {
    FilterSection(title = "分辨率短边") { ShortEdgeFilterContent(filterState) }
}
