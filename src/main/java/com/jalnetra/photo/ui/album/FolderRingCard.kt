/*
 * Draws one folder card: the first item's thumbnail as cover, a small ring showing count against
 * the folder's item total, the folder name with a count line, and a star toggle in the top-right
 * corner. Taps on the card go to onGrid and taps on the star go to onToggleStarred; the card holds
 * no state of its own.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * 文件夹卡片：封面、已整理进度环、名称与数量，右上角星标。点卡片进入该文件夹的整理。
 * showOrganizedMode 为 true 时数量显示为 已整理/总数。
 */
@Composable
internal fun FolderRingCard(
    section: FolderSection,
    count: Int,
    organizedUris: Set<String>,
    showOrganizedMode: Boolean,
    isStarred: Boolean,
    onToggleStarred: () -> Unit,
    onGrid: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    Column(Modifier.fillMaxWidth().noRippleClickable(onGrid)) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp))) {
            // An empty section draws no cover, leaving only the clipped box.
            section.items.firstOrNull()?.let { MediaThumbnail(it.uri, Modifier.fillMaxWidth().aspectRatio(1f)) }
            // Progress is count divided by the item total, or 0 for an empty section: 3 of 12
            // gives 0.25.
            CircularProgressIndicator(
                progress = { if (section.items.isEmpty()) 0f else count.toFloat() / section.items.size },
                modifier = Modifier.align(Alignment.BottomStart).padding(6.dp).size(22.dp),
                color = accent,
                strokeWidth = 3.dp,
            )
            // A filled star in the accent color marks a starred folder; the outline uses the muted
            // color.
            Icon(
                if (isStarred) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                contentDescription = null,
                tint = if (isStarred) accent else chrome.muted,
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp).noRippleClickable(onToggleStarred),
            )
        }
        Text(section.name, color = chrome.onBackground, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
        // With showOrganizedMode the line reads count/total, e.g. 3/12; otherwise it shows just
        // the total, 12.
        Text(
            if (showOrganizedMode) "$count/${section.items.size}" else "${section.items.size}",
            color = chrome.muted,
            fontSize = 11.sp,
        )
    }
}
