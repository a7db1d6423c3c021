/*
 * Renders one row of a search section's thumbnail grid. The row index selects a slice of the
 * section's hits, each hit is looked up by id in itemsByUri and drawn as a square thumbnail with
 * match captions, and spacers pad the row out to thumbColumns cells. Tapping a thumbnail opens the
 * preview over searchMatches at that hit's position in the displayed search result.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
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
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

import kotlin.math.min

/** One row of a search section's thumbnail grid; missing cells are filled with spacers. */
@Suppress("LambdaLastParameter")
@Composable
internal fun AlbumSearchGridRow(
    section: AlbumSearchSection,
    itemsByUri: Map<String, MediaItem>,
    chrome: ThemeChrome,
    thumbColumns: Int,
    searchUpdating: Boolean,
    displayedSearch: MutableState<AlbumSearchPresentation?>,
    row: Int,
    searchMatches: List<MediaItem>,
    textByUri: Map<String, String>,
    displayedQuery: String,
    onOpenPreview: (List<MediaItem>, Int) -> Unit,
) {
    // Rows are fixed-width windows over the hits: with thumbColumns 3, row 2 starts at index 6.
    val start = row * thumbColumns
    // The end is clamped to the hit count, so the last row may be short: with 7 hits, row 2 takes
    // only index 6. start must not exceed the hit count and thumbColumns must be positive, or
    // subList throws.
    val slice = section.hits.subList(start, min(start + thumbColumns, section.hits.size))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        slice.forEach { hit ->
            val item = itemsByUri[hit.id] ?: return@forEach
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(chrome.surface)
                        .noRippleClickable {
                            if (!searchUpdating) {
                                // Taps do nothing while searchUpdating is true. The preview index
                                // is the hit's position in the displayed result's indexById,
                                // falling back to 0 when there is no displayed search or the id is
                                // not indexed.
                                val i = displayedSearch.value?.result?.indexById?.get(hit.id) ?: 0
                                onOpenPreview(searchMatches, i)
                            }
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    MediaThumbnail(item.uri, Modifier.fillMaxSize(), 256, ContentScale.Crop)
                    // Videos get a centred white play icon drawn over the thumbnail.
                    if (item.type == MediaType.VIDEO) {
                        Icon(
                            Icons.Rounded.PlayArrow,
                            null,
                            Modifier.align(Alignment.Center).size(28.dp),
                            tint = Color.White,
                        )
                    }
                }
                // Tag text is hidden in TAG sections and the filename caption in NAME sections.
                SearchMatchCaptions(
                    match = hit.match,
                    fullText = textByUri[item.uri.toString()],
                    showTags = section.kind != AlbumSearchSectionKind.TAG,
                    showFilename = section.kind != AlbumSearchSectionKind.NAME,
                    query = displayedQuery,
                )
            }
        }
        // Each spacer takes the same weight as a cell, so cells in a short row stay as wide as
        // cells in full rows: 1 hit with 3 columns adds 2 spacers.
        repeat(thumbColumns - slice.size) {
            Spacer(Modifier.weight(1f))
        }
    }
}
