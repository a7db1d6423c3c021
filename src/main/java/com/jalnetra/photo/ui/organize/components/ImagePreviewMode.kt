/*
 * Full-screen viewer for one media item inside a list, plus a thin overload that maps other
 * parameter names onto it. The shown item is items[initialIndex], falling back to item. Swipes
 * only report a new index through onIndexChange, so the caller must recompose with that index to
 * change the page. Zoom and pan state are keyed by the shown item's uri and reset on each page
 * change. The swipe detector sits out while zoomed. Local flags drive the more menu, the note
 * dialog, the folder fallback dialog and the permanent-delete confirmation.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.MediaNoteStore
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.components.AppMessageDialog
import com.jalnetra.photo.ui.components.AppDialogTone
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.components.VideoBackdrop
import com.jalnetra.photo.ui.components.VideoPlayer
import com.jalnetra.photo.ui.util.MediaFolderOpenResult
import com.jalnetra.photo.ui.util.openMediaFolder
import kotlinx.coroutines.launch

/**
 * 全屏预览：左右滑动切换、双指缩放、视频播放，「⋯」里有备注、分享、删除，右上角打开所在文件夹。
 * onFinishReview 为 null 时不提供删除。
 */
@Composable
fun ImagePreviewMode(
    item: MediaItem,
    items: List<MediaItem>,
    initialIndex: Int,
    onIndexChange: (Int) -> Unit,
    onBack: () -> Unit,
    isVideo: Boolean = item.type == MediaType.VIDEO,
    immersiveBackground: Boolean = false,
    recycleBinEnabled: Boolean = true,
    onFinishReview: ((MediaItem) -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An out-of-range initialIndex, such as an empty list or a stale index, falls back to the item
    // passed in.
    val current = items.getOrNull(initialIndex) ?: item
    val uri = current.uri.toString()
    // Keyed by uri, so moving to another item starts again at 1× with zero offset.
    val scale = remember(uri) { mutableStateOf(1f) }
    val offset = remember(uri) { mutableStateOf(Offset.Zero) }
    // Filled by onSizeChanged on the image and read by constrainPreviewOffset to bound panning. It
    // stays at zero for videos.
    val viewport = remember { mutableStateOf(IntSize.Zero) }
    var menuOpen by remember { mutableStateOf(false) }
    var noteOpen by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Non-null only while openMediaFolder has answered Unsupported. It holds the relative path
    // that the fallback dialog shows.
    var fallbackPath by remember { mutableStateOf<String?>(null) }
    // Kept as a state object rather than a delegated var so it can be handed to the share helper,
    // while the menu reads its value.
    val sharing = remember { mutableStateOf(false) }
    // The note flow is re-subscribed per uri and starts as null, so the menu reports no note until
    // the first emission. A blank note also counts as none.
    val note by remember(uri) { MediaNoteStore.observe(context, uri) }.collectAsState(initial = null)
    BackHandler(onBack = onBack)

    // 未放大时左右滑切换、下滑关闭；放大后交给缩放手势拖动。
    val swipe = Modifier.pointerInput(uri, items.size) {
        // pointerInput restarts when uri or items.size changes, so the loop never runs with a
        // stale index or list.
        awaitPointerEventScope {
            while (true) {
                // The 1.01 threshold tolerates float drift around 1×. While zoomed, each event is
                // only awaited and skipped, leaving drags to the zoom gesture handler.
                if (scale.value > 1.01f) { awaitPointerEvent(); continue }
                // One detection pass per loop turn; after a swipe or a cancelled gesture the loop
                // re-checks the zoom before detecting again.
                detectImagePreviewSwipe(initialIndex, items, onIndexChange, onBack)
            }
        }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Drawn first so the player or image paints over it.
        if (immersiveBackground) VideoBackdrop(current.uri)
        if (isVideo) {
            // A video has no image modifier chain, so swipes are caught by a full-size box laid
            // over the frame. Zoom gestures are not attached for video.
            VideoPlayer(
                uri = current.uri,
                modifier = Modifier.fillMaxSize(),
                muted = false,
                showSeekBar = true,
                frameOverlay = { Box(Modifier.fillMaxSize().then(swipe)) },
            )
        } else {
            // Modifier order matters: size capture, then zoom gestures, then the swipe detector,
            // then the graphicsLayer that applies the transform to what is drawn.
            MediaThumbnail(
                current.uri,
                Modifier
                    .fillMaxSize()
                    .onSizeChanged { viewport.value = it }
                    .pointerInput(uri) {
                        awaitPointerEventScope {
                            // Gets the clamp function so that every pinch or pan result is bounded
                            // by the viewport and current scale.
                            while (true) detectPreviewGestures(scale, offset, viewport, ::constrainPreviewOffset)
                        }
                    }
                    .then(swipe)
                    .graphicsLayer {
                        // Reading the state inside the graphicsLayer block updates only the layer
                        // on each zoom frame, without recomposing the thumbnail.
                        scaleX = scale.value
                        scaleY = scale.value
                        translationX = offset.value.x
                        translationY = offset.value.y
                    },
                2048,
                ContentScale.Fit,
                Color.Transparent,
            )
        }
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回", tint = Color.White)
            }
            // The counter is 1-based: index 0 of 12 shows "1 / 12".
            Text("${initialIndex + 1} / ${items.size}", color = Color.White, fontSize = 15.sp)
            Spacer(Modifier.weight(1f))
            // Only the Unsupported result opens the fallback dialog; any other result leaves the
            // screen unchanged.
            IconButton(onClick = {
                if (openMediaFolder(context, current.relativePath) == MediaFolderOpenResult.Unsupported) fallbackPath = current.relativePath
            }) {
                Icon(Icons.Rounded.FolderOpen, contentDescription = "打开所在文件夹", tint = Color.White)
            }
            Box {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Rounded.MoreHoriz, contentDescription = "更多", tint = Color.White)
                }
                // onDelete is null when onFinishReview is null, so the menu receives no delete
                // action.
                PreviewMoreMenu(
                    expanded = menuOpen,
                    hasNote = !note.isNullOrBlank(),
                    sharing = sharing.value,
                    onDismiss = { menuOpen = false },
                    onNote = { menuOpen = false; noteOpen = true },
                    onShare = {
                        menuOpen = false
                        setImagePreviewSharing(sharing, true)
                        scope.launch { shareImagePreviewItem(context, current, sharing) }
                    },
                    onDelete = onFinishReview?.let { finish ->
                        {
                            // The menu closes before either path runs, so the confirmation dialog
                            // never appears over an open menu.
                            menuOpen = false
                            // 回收站关闭时删除即为永久删除，先确认。
                            if (recycleBinEnabled) finish(current) else confirmDelete = true
                        }
                    },
                )
            }
        }
    }
    // These dialogs sit outside the black Box, after it, so they draw above the preview and its
    // top bar.
    if (noteOpen) MediaNoteDialog(current) { noteOpen = false }
    fallbackPath?.let { MediaLocationFallbackDialog(it) { fallbackPath = null } }
    // Re-checks onFinishReview so that it can be called directly in onConfirm.
    if (confirmDelete && onFinishReview != null) {
        AppMessageDialog(
            title = "永久删除",
            message = "回收站已关闭，文件将从设备中删除。",
            confirmLabel = "删除",
            onConfirm = { confirmDelete = false; onFinishReview(current) },
            onDismissRequest = { confirmDelete = false },
            dismissLabel = "取消",
            tone = AppDialogTone.DANGER,
        )
    }
}

/**
 * Set to true before the share coroutine starts, so the menu reflects sharing at once.
 */
internal fun setImagePreviewSharing(sharing: MutableState<Boolean>, value: Boolean) {
    sharing.value = value
}

// 放大后平移不超出图片边缘。
private fun constrainPreviewOffset(viewport: MutableState<IntSize>, offset: Offset, scale: Float): Offset {
    // Half of the extra size on each side. A 1000 px wide viewport at 2× gives maxX 500, so x is
    // clamped to −500..500. At 1× the bound is 0 and panning is blocked.
    val maxX = viewport.value.width * (scale - 1f) / 2f
    val maxY = viewport.value.height * (scale - 1f) / 2f
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/** The form the big-video list calls: hands on to the full preview above. */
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
) = ImagePreviewMode(item = current, items = items, initialIndex = index, onIndexChange = onIndexChange, onBack = onClose)
