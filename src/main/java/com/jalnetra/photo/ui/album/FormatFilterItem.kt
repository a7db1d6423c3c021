/*
 * Shows the format filter in a titled section, offering each distinct MIME type found among the
 * given items.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.domain.MediaFilter
import com.jalnetra.photo.domain.MediaItem

@Composable
fun LazyItemScope.FormatFilterItem(items: List<MediaItem>, filterState: MutableState<MediaFilter>) {
    // Example: [image/png, image/jpeg, image/png] becomes [image/jpeg, image/png], so the options
    // keep a stable order.
    val formats = items.map { it.mimeType }.distinct().sorted()
    FilterSection(title = "格式") { FormatFilterContent(formats, filterState) }
}
