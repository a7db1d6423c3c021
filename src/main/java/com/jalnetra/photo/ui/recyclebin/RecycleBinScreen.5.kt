/*
 * Shows the recycle bin as either a three-column grid of recycled records or a full-screen preview
 * of one record. A single remembered index chooses between them, and -1 means the grid.
 * RecycleBinScreen owns that index and the purge-confirmation flag. PreviewMode receives the index
 * and reports every change back through onIndexChange, so swipes, strip taps and restore/delete
 * all go through the parent. Records are matched to MediaItem details by their mediaUri, and a
 * missing entry falls back to placeholders. Restore, delete and purge only forward to callbacks;
 * the list changes only when the caller recomposes with new data.
 */
package com.jalnetra.photo.ui.recyclebin

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AutoDelete
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.jalnetra.photo.data.local.OrganizeRecordEntity
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.components.ContainedMediaThumbnail
import com.jalnetra.photo.ui.components.VideoPlayer
import com.jalnetra.photo.ui.theme.Ink
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalAppThemePreset
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/** 回收站页面：展示回收站中的条目，支持恢复、删除单条以及清空回收站。 */
@Composable
fun RecycleBinScreen(
    recycled: List<OrganizeRecordEntity>,
    mediaItems: Map<String, MediaItem>,
    persistedTabs: List<GalleryTab>,
    ffmpegReady: Boolean = false,
    videoAudioMuted: Boolean = true,
    videoZoomEnabled: Boolean = false,
    onToggleVideoZoomEnabled: (Boolean) -> Unit = {},
    onToggleVideoAudioMuted: (Boolean) -> Unit = {},
    onFfmpegPrewarm: () -> Unit = {},
    onBack: () -> Unit,
    onRestore: (String) -> Unit,
    onDelete: (String) -> Unit,
    onPurge: () -> Unit,
) {
    // Intercepts system back in both grid and preview and always leaves the screen. Closing only
    // the preview is done by its own back button or a tap.
    BackHandler { onBack() }
    val chrome = LocalThemeChrome.current
    // Position in recycled of the record being previewed. -1, or any value outside
    // recycled.indices, shows the grid.
    var previewIndex by remember { mutableStateOf(-1) }
    var confirmPurgeOpen by remember { mutableStateOf(false) }

    // Re-checked on every composition. If the list shrinks under the stored index, the grid comes
    // back instead of PreviewMode indexing past the end. For example, deleting the last of 3
    // records leaves index 2 against 2 records.
    if (previewIndex in recycled.indices) {
        // After restore or delete, the index is clamped with the list size captured when this
        // lambda was created, before the removal reaches this screen. The next record slides into
        // the same index, and the check above covers the case where none is left.
        PreviewMode(
            records = recycled,
            index = previewIndex,
            mediaItems = mediaItems,
            onIndexChange = { previewIndex = it },
            onExit = { previewIndex = -1 },
            onRestore = { id ->
                onRestore(id)
                previewIndex = minOf(previewIndex, recycled.size - 1)
            },
            onDelete = { id ->
                onDelete(id)
                previewIndex = minOf(previewIndex, recycled.size - 1)
            },
        )
    } else {
        // Created only while the grid branch is composed, so the grid's scroll position is not
        // kept across a trip into preview.
        val gridState = rememberLazyGridState()
        Column(modifier = Modifier.fillMaxSize()) {
            RecycleBinTopBar(
                count = recycled.size,
                purgeEnabled = recycled.isNotEmpty(),
                onBack = onBack,
                onPurgeClick = { confirmPurgeOpen = true },
            )

            // An empty list swaps the grid for the placeholder. The top bar stays, with its purge
            // button disabled through purgeEnabled.
            if (recycled.isEmpty()) {
                RecycleBinEmpty(modifier = Modifier.fillMaxSize())
            } else {
                // The 112dp bottom padding lets the last row scroll that far above the bottom
                // edge.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    state = gridState,
                    contentPadding = PaddingValues(start = 6.dp, end = 6.dp, bottom = 112.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Keys come from the record id, so tiles keep their identity when earlier
                    // records are removed. The index given to the click handlers is still the
                    // position in recycled, which is what previewIndex expects. Tap and long press
                    // both open the preview.
                    itemsIndexed(recycled, key = { _, record -> "recycle_${record.id}" }) { index, record ->
                        CompactTile(
                            uri = record.mediaUri,
                            mediaItems = mediaItems,
                            modifier = Modifier
                                .fillMaxWidth()
                                .combinedClickable(
                                    onClick = { previewIndex = index },
                                    onLongClick = { previewIndex = index },
                                ),
                        )
                    }
                    // A trailing spacer; maxLineSpan makes it fill a whole row of 3 columns
                    // instead of one cell.
                    item(span = { GridItemSpan(maxLineSpan) }) { Spacer(Modifier.height(8.dp)) }
                }
            }
        }
    }

    // Drawn after both branches so the dialog overlays the grid. The flag is only set from the top
    // bar, which exists only in grid mode.
    if (confirmPurgeOpen) {
        // The count in the message is read at composition. Both buttons clear the flag, and
        // confirming clears it before onPurge is called.
        InfoDialog(
            title = "清空回收站",
            message = "将永久删除回收站中的 ${recycled.size} 项，且不可恢复。",
            primaryLabel = "清空",
            onPrimary = {
                confirmPurgeOpen = false
                onPurge()
            },
            cancelLabel = "取消",
            onCancel = { confirmPurgeOpen = false },
        )
    }
}

/**
 * Grid-mode header with a back button, a title and the record count, and a purge button. When
 * purgeEnabled is false, the purge click is disabled and its colours switch to muted tones.
 */
@Composable
private fun RecycleBinTopBar(
    count: Int,
    purgeEnabled: Boolean,
    onBack: () -> Unit,
    onPurgeClick: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .size(36.dp)
                .background(chrome.surface.copy(alpha = 0.7f), RoundedCornerShape(12.dp)),
        ) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回", tint = chrome.onBackground)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text("回收站", color = chrome.onBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("$count 项", color = chrome.muted, fontSize = 12.sp)
        }
        // The enabled flag goes to noRippleClickable, so a disabled button ignores taps instead of
        // opening a confirmation for zero items.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (purgeEnabled) chrome.danger.copy(alpha = 0.2f) else chrome.surface.copy(alpha = 0.5f))
                .noRippleClickable(enabled = purgeEnabled) { onPurgeClick() }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "清空",
                color = if (purgeEnabled) chrome.danger else chrome.muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Placeholder for an empty bin: a centred icon, a title and an explanatory line, padded 32dp
 * inside the given modifier.
 */
@Composable
private fun RecycleBinEmpty(modifier: Modifier = Modifier) {
    val chrome = LocalThemeChrome.current
    Column(
        modifier = modifier.padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Rounded.AutoDelete, contentDescription = null, tint = chrome.muted, modifier = Modifier.size(44.dp))
        Spacer(Modifier.height(16.dp))
        Text("回收站是空的", color = chrome.onBackground, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        Text(
            "图库卡片、整理删除或首页丢弃的条目会在这里保留 30 天",
            color = chrome.muted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * 紧凑单元格：只在视频上叠加时长。
 */
@Composable
private fun CompactTile(
    uri: String,
    mediaItems: Map<String, MediaItem>,
    modifier: Modifier = Modifier,
) {
    // Looked up by the raw uri string. A miss still shows the thumbnail but never the duration
    // badge.
    val mediaItem = mediaItems[uri]
    // aspectRatio(1f) squares the tile to the column width set by the caller's fillMaxWidth.
    // BottomEnd puts the badge in the bottom-right corner.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(LocalThemeChrome.current.surface.copy(alpha = 0.5f)),
        contentAlignment = Alignment.BottomEnd,
    ) {
        ContainedMediaThumbnail(
            uri = uri,
            hideOverlayIcons = true,
            modifier = Modifier.fillMaxSize(),
        )
        // Zero or missing durations are skipped, so no badge is drawn from an unknown length.
        if (mediaItem?.type == MediaType.VIDEO && mediaItem.durationMs > 0L) {
            Text(
                text = formatDuration(mediaItem.durationMs),
                modifier = Modifier
                    .padding(horizontal = 6.dp, vertical = 4.dp)
                    .background(Color.Black.copy(alpha = 0.48f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Full-screen viewer for records[index]: a header with the position, a gesture-driven media area,
 * a thumbnail strip and restore/delete buttons. index must lie in records.indices, which the
 * caller checks first. Navigation is only requested through onIndexChange; index is never changed
 * locally.
 */
@Composable
private fun PreviewMode(
    records: List<OrganizeRecordEntity>,
    index: Int,
    mediaItems: Map<String, MediaItem>,
    onIndexChange: (Int) -> Unit,
    onExit: () -> Unit,
    onRestore: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    val current = records[index]
    val mediaItem = mediaItems[current.mediaUri]
    val isVideo = mediaItem?.type == MediaType.VIDEO
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    val preset = LocalAppThemePreset.current
    // Light themes use the first colour of the preset's background list; dark themes use the fixed
    // Ink colour.
    val bg = if (chrome.isLight) preset.background[0] else Ink
    val stripState = rememberLazyListState()
    val videoPlayerUri = mediaItem?.uri
    // Keyed on the player uri, so moving to another video resets to playing and not seeking.
    // Moving between records whose MediaItem is missing keeps the same null key and the same
    // state.
    var videoPlaying by remember(videoPlayerUri) { mutableStateOf(true) }
    var videoSeeking by remember(videoPlayerUri) { mutableStateOf(false) }

    // Brings the strip to the current record when the index changes. It skips this while the user
    // is scrolling the strip or when that record is already the first visible item.
    LaunchedEffect(index) {
        if (!stripState.isScrollInProgress && index in records.indices && stripState.firstVisibleItemIndex != index) {
            stripState.animateScrollToItem(index)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(bg)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(chrome.surface, RoundedCornerShape(12.dp))
                    .noRippleClickable { onExit() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null, modifier = Modifier.size(20.dp), tint = chrome.onBackground)
            }
            Spacer(Modifier.width(12.dp))
            // 1-based position; index 0 of 12 reads 1 / 12.
            Text(
                "${index + 1} / ${records.size}",
                color = chrome.muted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        // The swipe handler below restarts only when videoPlayerUri or videoSeeking change, so it
        // can outlive several index values, e.g. across neighbours that both lack a MediaItem.
        // These wrappers let its long-running coroutine, and the tap handler's exit call, read the
        // latest index, size and callbacks.
        val currentIndex by rememberUpdatedState(index)
        val onIdxChange by rememberUpdatedState(onIndexChange)
        val onExitUpdated by rememberUpdatedState(onExit)
        val sizeUpdated by rememberUpdatedState(records.size)
        // Zoom state shared by the image's graphicsLayer and the tap, transform and swipe
        // handlers. scale stays in 1..5, and offset is a pixel translation about the box centre.
        var scale by remember { mutableStateOf(1f) }
        var offset by remember { mutableStateOf(Offset.Zero) }

        // Every index change starts the next record unzoomed and centred.
        LaunchedEffect(index) {
            scale = 1f
            offset = Offset.Zero
        }

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .pointerInput(videoPlayerUri, isVideo, videoSeeking) {
                    // Videos and an active seek get no zoom handling. Returning here ends this
                    // pointerInput until one of its keys changes.
                    if (isVideo || videoSeeking) return@pointerInput
                    // Double tap toggles between fit and 2.5x. Zooming in translates by -1.5 times
                    // the tap's distance from the centre, which keeps the tapped point under the
                    // finger. In a 1000x800 box, a tap at (700,400) is 200px right of centre and
                    // becomes 500px after scaling; the -300px offset brings it back to 200px. A
                    // single tap leaves the preview only when not zoomed.
                    detectTapGestures(
                        onDoubleTap = { tapOffset ->
                            if (scale > 1f) {
                                scale = 1f
                                offset = Offset.Zero
                            } else {
                                val cx = size.width / 2f
                                val cy = size.height / 2f
                                scale = 2.5f
                                offset = (tapOffset - Offset(cx, cy)) * -1.5f
                            }
                        },
                        onTap = {
                            if (scale <= 1f) onExitUpdated()
                        },
                    )
                }
                .pointerInput(videoPlayerUri, isVideo, videoSeeking) {
                    if (isVideo || videoSeeking) return@pointerInput
                    detectTransformGestures { centroid, pan, zoom, _ ->
                        val oldScale = scale
                        // Each event multiplies the current scale by the pinch factor and clamps
                        // it, so 3x pinched by 2 stops at 5x.
                        val newScale = (scale * zoom).coerceIn(1f, 5f)
                        // At scale 1 with no pinch, a one-finger drag is ignored here so it can
                        // act as a swipe between records.
                        if (zoom != 1f || scale > 1f) {
                            val centerX = size.width / 2f
                            val centerY = size.height / 2f
                            val cx = centroid.x - centerX
                            val cy = centroid.y - centerY
                            // Keeps the content point under the pinch centroid fixed while
                            // scaling: its distance from the offset grows by newScale/oldScale,
                            // and then the finger pan is added.
                            val nextOffset = (Offset(cx, cy) - (Offset(cx, cy) - offset) * (newScale / oldScale)) + pan
                            scale = newScale
                            if (newScale <= 1f) {
                                offset = Offset.Zero
                            } else {
                                // Content scaled about the centre overhangs each side by
                                // size*(scale-1)/2. Clamping to that keeps the layer's edges from
                                // moving inside the box's edges; a 1000px width at 3x allows x
                                // offsets from -1000 to 1000.
                                val maxX = size.width * (newScale - 1f) / 2f
                                val maxY = size.height * (newScale - 1f) / 2f
                                offset = Offset(nextOffset.x.coerceIn(-maxX, maxX), nextOffset.y.coerceIn(-maxY, maxY))
                            }
                        }
                    }
                }
                .pointerInput(videoPlayerUri, videoSeeking) {
                    // Swipe navigation works for images and videos but not during a seek or while
                    // zoomed. A scale only slightly above 1, such as 1.005 after a pinch, still
                    // counts as unzoomed.
                    if (videoSeeking) return@pointerInput
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        if (scale > 1.01f) return@awaitEachGesture
                        val startX = down.position.x
                        val startY = down.position.y
                        var endX = startX
                        var endY = startY
                        var triggered = false
                        while (true) {
                            // Reads the Final pass without checking consumption, so it still sees
                            // moves already handled by the tap and transform detectors.
                            val event = awaitPointerEvent(PointerEventPass.Final)
                            // A second pointer means a pinch, so the whole gesture is abandoned
                            // for navigation.
                            if (event.changes.size > 1) {
                                return@awaitEachGesture
                            }
                            val change = event.changes.firstOrNull { it.id == down.id }
                            // The gesture ends when the first finger lifts or its change is no
                            // longer reported.
                            if (change == null || !change.pressed) break
                            endX = change.position.x
                            endY = change.position.y
                            // Fires at most once per gesture, after more than 50px of horizontal
                            // travel that also exceeds the vertical travel. Starting at x=300 and
                            // reaching x=240 with 10px of vertical movement moves to the next
                            // record. At either end of the list nothing moves, but the gesture
                            // still counts as triggered.
                            if (!triggered && kotlin.math.abs(endX - startX) > 50f && kotlin.math.abs(endX - startX) > kotlin.math.abs(endY - startY)) {
                                triggered = true
                                if (endX < startX && currentIndex < sizeUpdated - 1) {
                                    onIdxChange(currentIndex + 1)
                                } else if (endX > startX && currentIndex > 0) {
                                    onIdxChange(currentIndex - 1)
                                }
                            }
                        }
                    }
                }
                .pointerInput(videoPlayerUri, isVideo, videoSeeking) {
                    // For videos a tap toggles playback instead of exiting. The player's
                    // onPlayingChanged also writes videoPlaying, so the two stay in step.
                    if (!isVideo || videoSeeking) return@pointerInput
                    detectTapGestures(
                        onTap = { videoPlaying = !videoPlaying },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // With no MediaItem for the uri only a placeholder icon is shown, and swiping still
            // works.
            if (mediaItem != null) {
                if (isVideo) {
                    // Always muted, with no controls and no looping. onSeekingChanged flips
                    // videoSeeking, a key of every pointerInput above, so they all restart and
                    // stand down while seeking.
                    VideoPlayer(
                        uri = mediaItem.uri,
                        showControls = false,
                        muted = true,
                        playing = videoPlaying,
                        loop = false,
                        modifier = Modifier.fillMaxSize(),
                        onSeekingChanged = { videoSeeking = it },
                        onPlayingChanged = { videoPlaying = it },
                    )
                } else {
                    // Only the still image is transformed. scale and offset are applied in a
                    // graphicsLayer about its centre, so zooming redraws without new layout.
                    ContainedMediaThumbnail(
                        uri = mediaItem.uri,
                        targetSizePx = 1080,
                        backgroundColor = Color.Transparent,
                        crossfade = false,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                scaleX = scale
                                scaleY = scale
                                translationX = offset.x
                                translationY = offset.y
                            },
                    )
                }
            } else {
                Icon(Icons.Rounded.AutoDelete, contentDescription = null, modifier = Modifier.size(48.dp), tint = chrome.muted)
            }
        }

        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            state = stripState,
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        ) {
            items(records.size) { idx ->
                val record = records[idx]
                val item = mediaItems[record.mediaUri]
                // The current thumbnail is 10dp taller and bordered with the accent; the others
                // get a transparent border of the same width. Tapping any thumbnail asks the
                // parent to switch records.
                val isCurrent = idx == index
                val boxMod = Modifier
                    .height(if (isCurrent) 64.dp else 54.dp)
                    .wrapContentWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .then(
                        if (isCurrent) {
                            Modifier.border(2.dp, accent, RoundedCornerShape(6.dp))
                        } else {
                            Modifier.border(2.dp, Color.Transparent, RoundedCornerShape(6.dp))
                        },
                    )
                    .noRippleClickable { onIndexChange(idx) }
                if (item != null) {
                    // The MIME family goes into both the explicit memory cache key and a mime_type
                    // request parameter, so the cache key and the loading pipeline both carry
                    // which kind was requested.
                    val mime = if (item.type == MediaType.VIDEO) "video/*" else "image/*"
                    Box(modifier = boxMod) {
                        // Decoded at SIDEBAR_THUMB_SIZE_PX with crossfade off. fillMaxHeight with
                        // ContentScale.Fit lets each thumbnail's width follow its aspect ratio.
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data(Uri.parse(record.mediaUri))
                                .size(SIDEBAR_THUMB_SIZE_PX)
                                .memoryCacheKey("${record.mediaUri}_${SIDEBAR_THUMB_SIZE_PX}_${mime}")
                                .setParameter("mime_type", mime, memoryCacheKey = mime)
                                .crossfade(false)
                                .build(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxHeight().wrapContentWidth(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                } else {
                    // A record without a MediaItem still gets a slot with the same clickable
                    // modifier, so strip positions keep matching record indices.
                    Box(modifier = boxMod, contentAlignment = Alignment.Center) {
                    }
                }
            }
        }

        // 预览下方的「恢复 / 删除」按钮，作用于当前条目。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons pass the current record's mediaUri, not its id, to the callbacks.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(accent, RoundedCornerShape(12.dp))
                    .noRippleClickable { onRestore(current.mediaUri) }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Restore, contentDescription = null, modifier = Modifier.size(18.dp), tint = chrome.onAccent)
                    Spacer(Modifier.width(6.dp))
                    Text("恢复", color = chrome.onAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(chrome.danger.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
                    .noRippleClickable { onDelete(current.mediaUri) }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.DeleteSweep, contentDescription = null, modifier = Modifier.size(18.dp), tint = chrome.danger)
                    Spacer(Modifier.width(6.dp))
                    Text("删除", color = chrome.danger, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
