/*
 * Draws one 52dp tile in the preview thumbnail strip for the record at a given index. It looks up
 * that record's media by URI and shows its thumbnail, adding a play badge for videos. The tile
 * whose index equals the stored current index gets an accent wash and border. Tapping a tile
 * reports its index through the callback.
 */
package com.jalnetra.photo.ui.recyclebin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.data.local.OrganizeRecordEntity
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/** 预览底部缩略图条中的单个条目：点击跳转到对应索引，当前项高亮描边。 */
internal class PreviewThumbnailItem(
    private val mediaMap: Map<String, MediaItem>,
    private val records: List<OrganizeRecordEntity>,
    private val currentIndex: Int,
    private val chrome: ThemeChrome,
    private val onIndexChange: (Int) -> Unit,
    private val accent: Color,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within records, or this access throws.
        val rec = records[index]
        // If a record's URI has no entry in mediaMap, the result is null. The tile then shows only
        // the surfaceAlt background and, if it is current, the highlight.
        val media = mediaMap[rec.mediaUri]
        // This compares against the currentIndex fixed at construction, so the highlight moves
        // only when the item is built with a new value.
        val isCurrent = index == currentIndex
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(chrome.surfaceAlt)
                .noRippleClickable {
                    // The raw index is reported with no check, so tapping the current tile still
                    // calls back.
                    onIndexChange(index)
                },
        ) {
            if (media != null) {
                MediaThumbnail(
                    uri = media.uri,
                    modifier = Modifier.fillMaxSize(),
                    targetPx = 128,
                )
                // The badge is a 22dp black circle at half opacity holding a 16dp white icon. A
                // null contentDescription keeps it out of accessibility.
                if (media.type == MediaType.VIDEO) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(22.dp)
                            .background(Color.Black.copy(alpha = 0.5f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color.White,
                        )
                    }
                }
            }
            // This is drawn after the thumbnail so the 30% accent wash and 2dp border sit on top.
            // The border uses the same 6dp corners as the clip.
            if (isCurrent) {
                Box(
                    modifier = Modifier.fillMaxSize()
                        .background(accent.copy(alpha = 0.3f))
                        .border(2.dp, accent, RoundedCornerShape(6.dp)),
                )
            }
        }
    }
}
