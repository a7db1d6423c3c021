/*
 * Renders one square cell of a lazy grid: a cropped thumbnail that opens preview on tap, with a
 * round corner badge that toggles the item's URI in a shared selection set. The selection is a
 * MutableState owned by the caller, so a toggle recomposes every cell that reads it. The cell
 * reads its item from items by index, but preview gets matches with that same index, so the two
 * lists must line up position by position.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/** 媒体页筛选：多列方格项，角部勾选，点击方格进入预览。 */
internal class MediaFilterGridItem(
    private val items: List<MediaItem>,
    private val onPreview: (List<String>, Int) -> Unit,
    private val matches: List<String>,
    private val selected: MutableState<Set<String>>,
    private val accent: Color,
    private val chrome: ThemeChrome,
) {
    @Composable
    operator fun invoke(gridScope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items; the grid's item count must come from items.
        val item = items[index]
        val uri = item.uri.toString()
        // Membership is by the URI string, so any two items with equal URIs share one checked
        // state.
        val checked = selected.value.contains(uri)
        // A tap anywhere on the cell except the badge calls onPreview with matches and this index.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp))
            .noRippleClickable(MediaFilterPreviewClick(onPreview, matches, index)), contentAlignment = Alignment.TopStart) {
            MediaThumbnail(uri = item.uri, modifier = Modifier.fillMaxSize(), scale = ContentScale.Crop)
            // Declared after the thumbnail, so it draws on top at the top-end corner and takes
            // taps there. When unchecked it uses the surface color at 82% alpha so the photo shows
            // through.
            Box(modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(22.dp).clip(CircleShape)
                .background(if (checked) accent else chrome.surface.copy(alpha = 0.82f))
                .noRippleClickable(SelectToggle(checked, uri, selected)), contentAlignment = Alignment.Center) {
                // The check mark is drawn only when checked; otherwise the badge is an empty
                // circle.
                if (checked) Icon(Icons.Rounded.Check, null, tint = chrome.onAccent, modifier = Modifier.size(14.dp))
            }
        }
    }

}
