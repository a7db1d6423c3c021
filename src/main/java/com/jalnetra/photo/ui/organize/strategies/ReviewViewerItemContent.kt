/*
 * Draws one entry of the viewer's thumbnail strip: a 64dp-wide column with a thumbnail above a
 * status label. Tapping the entry launches a coroutine in the given scope that animates the pager
 * to that photo. The entry equal to the current photo gets an accent border.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.ThemeChrome

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ReviewViewerItemContent(
    private val items: List<MediaItem>,
    private val scope: CoroutineScope,
    private val pager: PagerState,
    private val photos: List<MediaItem>,
    private val current: MediaItem,
    private val pending: Set<String>,
    private val chrome: ThemeChrome,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        Column(
            modifier =
                Modifier
                    .width(64.dp)
                    .clickable {
                        scope.launch {
                            // The page index comes from photos, not items, so the strip and the
                            // pager may differ in order; indexOf matches by MediaItem equality and
                            // returns -1 for an item absent from photos.
                            pager.animateScrollToPage(photos.indexOf(item))
                        }
                    },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MediaThumbnail(
                uri = item.uri,
                modifier =
                    Modifier
                        .size(64.dp)
                        .then(if (item == current) Modifier.border(2.dp, LocalAppAccent.current) else Modifier),
                720,
            )
            // The label reads "to be removed" when the URI string is in pending, and "keep"
            // otherwise.
            Text(
                if (item.uri.toString() in pending) {
                    "待移除"
                } else {
                    "保留"
                },
                color = chrome.onBackground,
                fontSize = 11.sp,
            )
        }
    }
}
