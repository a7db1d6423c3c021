package com.jalnetra.photo.ui.organize.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.components.ContainedMediaThumbnail
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * Full-screen pager over [items] starting at [index]. The bottom bar toggles the current item in
 * [isLinglongHiddenAction] (the pending-delete marks) and adds it to an album; back closes.
 */
@Composable
fun ImagePreviewMode(
    current: MediaItem,
    items: List<MediaItem>,
    index: Int,
    isFirstRunGuideVisible: Boolean = false,
    keepBottomActionVisible: Boolean = false,
    isLinglongHiddenAction: Set<String> = emptySet(),
    onToggleLinglongHidden: (String) -> Unit = {},
    onClearLinglongHidden: (String) -> Unit = {},
    onIndexChange: (Int) -> Unit = {},
    onAddToAlbum: (() -> Unit)? = null,
    onClose: () -> Unit,
) {
    val pager = rememberPagerState(initialPage = index) { items.size }
    BackHandler(onBack = onClose)
    LaunchedEffect(pager.currentPage) { if (pager.currentPage != index) onIndexChange(pager.currentPage) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(state = pager, modifier = Modifier.fillMaxSize(), key = { items[it].uri.toString() }) { page ->
            val item = items[page]
            // Videos show their frame here; playback joins with VideoPlayer.
            ContainedMediaThumbnail(item.uri, Modifier.fillMaxSize())
        }
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Close, contentDescription = "关闭", tint = Color.White, modifier = Modifier.noRippleClickable(onClose))
            Text(current.name, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 12.dp).weight(1f))
            Text("${index + 1}/${items.size}", color = Color.White, fontSize = 13.sp)
        }
        val uri = current.uri.toString()
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(20.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            Text(
                if (uri in isLinglongHiddenAction) "取消删除" else "标记删除",
                color = Color.White,
                fontSize = 14.sp,
                modifier = Modifier.noRippleClickable { onToggleLinglongHidden(uri) },
            )
            if (onAddToAlbum != null) Text("加入相册", color = Color.White, fontSize = 14.sp, modifier = Modifier.noRippleClickable(onAddToAlbum))
        }
    }
}
