/*
 * Shows the user's favorite media as a four-column grid of thumbnails, with a full-screen preview
 * and a confirmed way to unfavorite an item. FavoritesScreen keeps two pieces of remembered state:
 * the index being previewed and the item waiting for removal confirmation. Tapping a tile sets the
 * index, and on the next recomposition ImagePreviewMode replaces the whole screen until its back
 * callback clears it. Tapping a tile's heart badge sets the pending item, which opens a dialog
 * whose confirm action passes the item to onToggleFavorite; the shrunken list then comes back from
 * the caller as new favorites.
 */
package com.jalnetra.photo.ui.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.components.AppMessageDialog
import com.jalnetra.photo.ui.components.AppDialogTone
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.components.HeaderBackButton
import com.jalnetra.photo.ui.organize.components.ImagePreviewMode
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

@Composable
fun FavoritesScreen(
    favorites: List<MediaItem>,
    onBack: () -> Unit,
    onToggleFavorite: (MediaItem) -> Unit
) {
    val items = favorites
    // A null value means the grid is shown and a non-null value means the preview is shown. It
    // survives recomposition through remember, but not recreation of the activity.
    var previewIndex by remember { mutableStateOf<Int?>(null) }
    // The item whose removal dialog is open, or null when no dialog is shown.
    var pendingRemove by remember { mutableStateOf<MediaItem?>(null) }
    val gold = MaterialTheme.colorScheme.primary
    val chrome = LocalThemeChrome.current

    // Clamps a stale index if the list shrank while previewing. For example, with 3 items and
    // previewIndex 5 it becomes 2. With an empty list the range is 0..0, so the index becomes 0,
    // getOrNull returns null, and the grid with its empty state is shown instead.
    previewIndex?.coerceIn(0, (items.size - 1).coerceAtLeast(0))?.let { i ->
        val item = items.getOrNull(i)
        if (item != null) {
            // The preview receives the whole list and reports swipes through onIndexChange, so
            // leaving and re-entering keeps the last viewed position while the composable stays in
            // composition.
            ImagePreviewMode(
                item = item,
                items = items,
                initialIndex = i,
                onIndexChange = { previewIndex = it },
                onBack = { previewIndex = null },
                isVideo = item.type == MediaType.VIDEO
            )
            // Returning here skips the grid and the removal dialog entirely while a preview is
            // open.
            return
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // Top bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            HeaderBackButton(onBack)
            Spacer(Modifier.size(14.dp))
            Column {
                Text(
                    "我的收藏",
                    color = chrome.onBackground,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // The count follows the list passed in, so it updates only after the caller
                // applies a toggle.
                Text("${items.size} 个文件", color = chrome.muted, fontSize = 13.sp)
            }
        }

        // An empty list shows a centered hint instead of the grid.
        if (items.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        Icons.Rounded.Favorite,
                        contentDescription = null,
                        tint = gold,
                        modifier = Modifier.size(56.dp)
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "还没有收藏",
                        color = chrome.onBackground,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "在图片或视频整理页双击即可收藏",
                        color = chrome.muted,
                        fontSize = 12.sp
                    )
                }
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Keying by the URI string keeps each tile's state tied to its media when items
                // are removed or reordered. LazyVerticalGrid requires unique keys, so two
                // favorites with the same URI would fail here. The captured index is the item's
                // position in items, which the preview uses as its starting page.
                itemsIndexed(items, key = { _, it -> it.uri.toString() }) { index, item ->
                    FavoriteItem(
                        item = item,
                        onClick = { previewIndex = index },
                        onRemove = { pendingRemove = item }
                    )
                }
            }
        }
    }

    // The dialog is composed after the Column so it appears over the grid. Both buttons clear
    // pendingRemove, but only confirm calls onToggleFavorite.
    pendingRemove?.let { item ->
        AppMessageDialog(
            title = "取消收藏",
            message = "确定要将「${item.name}」从收藏中移除吗？",
            confirmLabel = "取消收藏",
            dismissLabel = "再想想",
            tone = AppDialogTone.DANGER,
            onConfirm = { onToggleFavorite(item); pendingRemove = null },
            onDismiss = { pendingRemove = null }
        )
    }
}

/**
 * A square, rounded tile that opens the preview on tap and carries a separate remove badge in its
 * top-right corner.
 */
@Composable
private fun FavoriteItem(
    item: MediaItem,
    onClick: () -> Unit,
    onRemove: () -> Unit
) {
    val chrome = LocalThemeChrome.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .noRippleClickable(onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // ContentScale.Crop fills the square tile and trims the image to fit its aspect ratio.
        MediaThumbnail(uri = item.uri, modifier = Modifier.fillMaxSize(), 420, ContentScale.Crop)
        // Videos get a centered play icon on top of the thumbnail. Other media types have no
        // marker.
        if (item.type == MediaType.VIDEO) {
            Icon(
                Icons.Rounded.PlayArrow,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(24.dp)
            )
        }
        // The badge has its own click handler, which only stages the removal through onRemove. The
        // actual unfavoriting happens after the dialog is confirmed.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(24.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(chrome.danger.copy(alpha = 0.92f))
                .noRippleClickable(onRemove),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Rounded.Favorite,
                contentDescription = "取消收藏",
                tint = Color.White,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}
