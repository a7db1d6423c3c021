/*
 * Places the size filter in a titled FilterSection. MediaFilterSizeSection(filterState) returns a
 * function, which is then called with the section's receiver scope.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.domain.MediaFilter

@Composable
fun LazyItemScope.SizeFilterItem(filterState: MutableState<MediaFilter>) {
    FilterSection(title = "大小") { MediaFilterSizeSection(filterState)(this) }
}
