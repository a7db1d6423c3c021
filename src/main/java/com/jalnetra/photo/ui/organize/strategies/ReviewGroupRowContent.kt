/*
 * Fills a lazy list with one thumbnail cell for each photo of a review group. Each cell is
 * labelled as marked for deletion or kept, according to the similarity draft. The photos are
 * fetched through the supplied lookup each time the content is built. Cells are keyed by URI
 * string, so they keep their identity when the list changes. Tapping any cell opens the whole
 * group, but only while not busy.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.ThemeChrome

private class ReviewGroupRowContent(
    private val photos: (ReviewGroup) -> List<MediaItem>,
    private val group: ReviewGroup,
    private val busy: Boolean,
    private val onOpen: (ReviewGroup) -> Unit,
    private val draft: SimilarityReviewDraft,
    private val chrome: ThemeChrome,
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        val list = photos.invoke(
            group,
        )
        // Keys come from the URI string, so URIs must be distinct within one group, since LazyList
        // requires unique keys.
        val uriKey: (MediaItem) -> Any = { p ->
            p.uri.toString()
        }
        p1.items(
            count = list.size,
            key = { index -> uriKey.invoke(list.get(index)) },
            contentType = { null },
            itemContent = { index ->
                val item = list.get(
                    index,
                )
                Column(
                    modifier = Modifier
                        .width(78.dp)
                        .clickable(enabled = !busy) { onOpen.invoke(group) },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The square thumbnail matches the 78 dp column width, so the status label
                    // sits directly beneath it.
                    MediaThumbnail(
                        item.uri,
                        Modifier
                            .size(78.dp)
                            .clip(RoundedCornerShape(10.dp)),
                        targetSize = 240,
                    )
                    // The status depends on whether the URI string is in the draft's deleteUris.
                    // Any photo not listed reads as kept, so an empty delete set labels every
                    // photo kept.
                    val s = run<String> {
                        if (draft.deleteUris.contains(
                                item.uri.toString(),
                            )
                        ) {
                            "待删除"
                        } else { "保留" }
                    }
                    // The same membership test picks the label colour, so the text and colour
                    // always agree for a given photo.
                    val color = run<Color> {
                        if (draft.deleteUris.contains(
                                item.uri.toString(),
                            )
                        ) {
                            chrome.danger
                        } else {
                            // LocalAppAccent is a composition local, which is readable here
                            // because itemContent runs inside composition.
                            LocalAppAccent.current
                        }
                    }
                    Text(
                        text = s,
                        color = color,
                        fontSize = 12.sp,
                    )
                }
            },
        )
    }
}
