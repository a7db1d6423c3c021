/*
 * Draws one square cell of the recycle bin grid, with tap and long-press handlers on the whole
 * square. The cell shows the item's thumbnail in a rounded, clipped box, or a muted delete icon
 * when the item is null. In select mode it adds a tint over the cell and a corner badge that
 * changes with the selected state. Outside select mode, video items get a centered play button
 * instead. The cell keeps no state of its own: the caller passes in the selection and receives
 * taps only through the two callbacks.
 */
package com.jalnetra.photo.ui.recyclebin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoDelete
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.ink
import com.jalnetra.photo.ui.theme.paper

@Composable
internal fun RecycleBinThumbCell(
    item: MediaItem?,
    selected: Boolean,
    selectMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The surface and muted colors come from theme chrome, and the highlight comes from the app
    // accent, both read from composition locals of the enclosing theme.
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    Box(
        contentAlignment = Alignment.TopStart,
        modifier =
            Modifier
                .aspectRatio(1f)
                .combinedClickable(onClick = onClick, onLongClick = onLongClick),
    ) {
        // 有条目时加载缩略图并铺满槽位；没有条目（item==null）时显示图标兜底。
        Box(
            Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)).background(chrome.surfaceAlt),
            contentAlignment = Alignment.Center,
        ) {
            // The thumbnail fills the clipped box, so its corners follow the 6 dp rounding.
            if (item != null) MediaThumbnail(item.uri, Modifier.fillMaxSize(), 256)
            else Icon(Icons.Rounded.AutoDelete, null, Modifier.size(20.dp), tint = chrome.muted)
        }
        // 选择模式：选中加强调色蒙层和勾选标记，未选加暗色蒙层和空心圆圈
        if (selectMode) {
            // This is drawn after the thumbnail box, so it lies over it: 30% accent when selected,
            // 15% black when not.
            Box(
                Modifier.fillMaxSize().background(
                    if (selected) accent.copy(alpha = 0.30f) else Color.Black.copy(alpha = 0.15f),
                ),
            )
            // Both badge states fill this fixed 22 dp box, inset 4 dp from the top-right corner,
            // so changing the selection never moves or resizes the badge.
            Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp), contentAlignment = Alignment.Center) {
                if (selected) {
                    Box(Modifier.fillMaxSize().background(accent, CircleShape), contentAlignment = Alignment.Center) {
                        Icon(Icons.Rounded.Check, null, Modifier.size(15.dp), tint = ink)
                    }
                } else {
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f), CircleShape).border(1.5.dp, paper, CircleShape))
                }
            }
        } else if (item?.type == MediaType.VIDEO) {
            // 视频：居中播放按钮（选择模式下不显示）
            Box(
                Modifier.align(Alignment.Center).size(34.dp).background(Color.Black.copy(alpha = 0.52f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // This branch is reached only outside select mode with a non-null VIDEO item; a
                // null item has a null type and never gets the play button.
                Icon(Icons.Rounded.PlayArrow, "播放视频", Modifier.size(23.dp), tint = Color.White)
            }
        }
    }
}
