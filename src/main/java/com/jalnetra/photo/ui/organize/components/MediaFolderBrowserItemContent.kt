/*
 * Draws one cell of a folder media grid: the square thumbnail, a play badge for videos, a "当前"
 * badge and accent styling for the current item, and the file name underneath. Content takes an
 * index, looks up the item in items, and decides whether it is selected by comparing its uri with
 * currentUri. That one flag drives the border, the badge, and the name's colour and weight. A tap
 * only writes the index into the shared previewIndex state; the holder of that state decides what
 * happens next.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.theme.ink
import com.jalnetra.photo.ui.util.noRippleClickable

// 文件夹浏览网格的格子: 缩略图、视频标记、当前项标记和文件名，点击时打开预览。
internal class MediaFolderBrowserItemContent(
    private val items: List<MediaItem>,
    private val currentUri: String,
    private val previewIndex: MutableState<Int?>,
    private val accent: Color,
    private val chrome: ThemeChrome,
) {
    /**
     * Must be called with an index in 0 until items.size, because items[index] throws for any
     * other value.
     */
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        val item = items[index]
        // Selection is exact string equality between uri.toString() and currentUri. Every item
        // whose string matches is marked.
        val selected = item.uri.toString() == currentUri
        // The whole column, both tile and name, is the tap target. It stores the index rather than
        // the uri, so previewIndex stays meaningful only while items keeps the same order.
        Column(
            modifier = Modifier.noRippleClickable { previewIndex.value = index },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // aspectRatio(1f) makes the tile as tall as the cell is wide. Clipping comes before
            // the border so the thumbnail gets the same 14dp rounded corners. The selected item
            // gets a 2dp accent border; the others get a 1dp chrome.surfaceBorder border.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .then(
                        if (selected) Modifier.border(2.dp, accent, RoundedCornerShape(14.dp))
                        else Modifier.border(1.dp, chrome.surfaceBorder, RoundedCornerShape(14.dp)),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // Fills the whole clipped box, so the image is square and shows the rounded
                // corners.
                MediaThumbnail(
                    uri = item.uri,
                    modifier = Modifier.fillMaxSize(),
                    targetPx = 420,
                )
                // Only MediaType.VIDEO gets the marker: a 24dp translucent black circle inset 6dp
                // from the bottom-end corner, with a 16dp white play icon.
                if (item.type == MediaType.VIDEO) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(6.dp)
                            .size(24.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.62f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.PlayArrow,
                            contentDescription = "视频",
                            modifier = Modifier.size(16.dp),
                            tint = Color.White,
                        )
                    }
                }
                if (selected) {
                    // The first padding insets the badge 6dp from the corner. The inner padding
                    // after clip and background turns that area into a pill around the text.
                    Text(
                        text = "当前",
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(6.dp)
                            .clip(RoundedCornerShape(7.dp))
                            .background(accent)
                            .padding(horizontal = 6.dp, vertical = 3.dp),
                        color = ink,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // The name sits below the tile on a single line and is cut with an ellipsis when too
            // long.
            Text(
                text = item.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp, vertical = 5.dp),
                color = if (selected) accent else chrome.onBackground,
                fontSize = 11.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
