/*
 * Shows the recycle bin as a four-column grid of organize records grouped by relative date, with a
 * full-screen pager preview, multi-select restore and delete, and a clear-all confirmation. The
 * selection, preview and dialog flags live in MutableState holders that are shared with
 * recycleBinGridContent, so the grid and this function both read and change the same values. A
 * previewIndex that is in range replaces the whole screen with PreviewMode. Restore, delete and
 * clear-all only call back out, and the screen redraws when new records arrive.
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
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AutoDelete
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import com.jalnetra.photo.ui.components.AppDialogTone
import com.jalnetra.photo.ui.components.AppMessageDialog
import com.jalnetra.photo.ui.components.ContainedMediaThumbnail
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.components.VideoPlayer
import com.jalnetra.photo.ui.theme.Ink
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalAppThemePreset
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.theme.ink
import com.jalnetra.photo.ui.theme.paper
import com.jalnetra.photo.ui.util.noRippleClickable
import com.jalnetra.photo.ui.util.relativeDate

// 网格末尾的留白，避开底部导航栏。
internal val recycleBinGridFooter: @Composable LazyGridItemScope.() -> Unit = {
    Spacer(Modifier.navigationBarsPadding().height(8.dp))
}


@Composable
fun RecycleBinScreen(
    records: List<OrganizeRecordEntity>,
    mediaItems: List<MediaItem>,
    onBack: () -> Unit,
    onRestore: (List<String>) -> Unit,
    onPermanentDelete: (List<String>) -> Unit,
    onClearAll: () -> Unit
) {
    // Records store their media URI as a string, so the lookup is keyed by uri.toString(), and it
    // is rebuilt only when the media list changes.
    val mediaByUri = remember(mediaItems) { mediaItems.associateBy { it.uri.toString() } }
    val chrome = LocalThemeChrome.current
    // The state objects are kept as well as their delegated vars because the holders themselves
    // are passed to recycleBinGridContent, which can flip selection mode, toggle URIs or open the
    // preview.
    val selectionModeState = remember { mutableStateOf(false) }
    var selectionMode by selectionModeState
    val selectedUrisState = remember { mutableStateOf(setOf<String>()) }
    var selectedUris by selectedUrisState
    // A value of -1 means no preview, and any index inside flatRecords opens PreviewMode at that
    // record.
    val previewIndexState = remember { mutableStateOf(-1) }
    var previewIndex by previewIndexState
    val showClearAllDialogState = remember { mutableStateOf(false) }
    var showClearAllDialog by showClearAllDialogState
    val gridState = rememberLazyGridState()
    // groupBy keeps labels in the order they first appear and keeps record order within each
    // label, so the grouping follows the order of the incoming records.
    val groups = remember(records) {
        records.groupBy { relativeDate(it.organizedAt) }.toList()
    }
    // Preview paging walks this flattened list, so its order is the grid's display order; records
    // labelled A, B, A flatten to A, A, B.
    val flatRecords = remember(groups) { groups.flatMap { it.second } }
    // Lets a tapped grid cell find its pager position, and if a URI appears twice, toMap keeps the
    // later index.
    val indexByUri = remember(flatRecords) {
        flatRecords.mapIndexed { index, r -> r.mediaUri to index }.toMap()
    }
    // Recomputed on every composition rather than remembered.
    val totalSize = records.sumOf { it.mediaSize }
    val accentColor = LocalAppAccent.current

    // 恢复/删除后防止 pager 越界
    LaunchedEffect(flatRecords.size) {
        // Reading previewIndex here sees the shared state, so an index changed by the pager since
        // launch is the one that gets clamped.
        if (previewIndex >= flatRecords.size) {
            previewIndex = if (flatRecords.isEmpty()) -1 else flatRecords.size - 1
        }
    }

    // 预览模式
    if (previewIndex >= 0 && flatRecords.isNotEmpty()) {
        // Registered only while previewing, so back closes the preview instead of leaving the
        // screen.
        BackHandler { previewIndex = -1 }
        // In the callbacks, flatRecords.size is the size before the removal comes back. At 1 or
        // fewer, the last item is gone and the preview closes; otherwise the effect above clamps
        // the index.
        PreviewMode(
            records = flatRecords,
            index = minOf(previewIndex, flatRecords.size - 1),
            mediaItems = mediaByUri,
            onIndexChange = { previewIndex = it },
            onExit = { previewIndex = -1 },
            onRestore = { uri ->
                onRestore(listOf(uri))
                if (flatRecords.size <= 1) previewIndex = -1
            },
            onDelete = { uri ->
                onPermanentDelete(listOf(uri))
                if (flatRecords.size <= 1) previewIndex = -1
            }
        )
        // Returning skips the grid, the bottom bar and the clear-all dialog while a preview is
        // open.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        // weight(1f) makes the grid fill the height left over above the bottom bar.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.weight(1f),
            state = gridState,
            contentPadding = PaddingValues(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            content = {
                // 网格内容：标题与按日期分组的记录
                recycleBinGridContent(
                    groups,
                    records,
                    onBack,
                    chrome,
                    accentColor,
                    totalSize,
                    selectionModeState,
                    selectedUrisState,
                    showClearAllDialogState,
                    mediaByUri,
                    indexByUri,
                    previewIndexState
                )
            }
        )

        // 底部操作栏 — 实底按钮
        if (selectionMode && selectedUris.isNotEmpty()) {
            // Shown only in selection mode with at least one URI selected, so empty selections
            // cannot reach the callbacks.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 恢复按钮 — 实底强调色
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .background(
                            color = accentColor,
                            shape = RoundedCornerShape(12.dp)
                        )
                        .noRippleClickable {
                            // The set is copied to a list before the selection is reset. Clearing
                            // both values also hides this bar and drops the grid's selection
                            // state.
                            onRestore(selectedUris.toList())
                            selectionMode = false
                            selectedUris = emptySet()
                        }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(Icons.Rounded.Restore, null, tint = chrome.onAccent, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "恢复 (${selectedUris.size})",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = chrome.onAccent
                        )
                    }
                }

                // 删除按钮 — 半透明危险色底
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .background(
                            color = chrome.danger.copy(alpha = 0.2f),
                            shape = RoundedCornerShape(12.dp)
                        )
                        .noRippleClickable {
                            // Unlike clear-all, this permanent delete runs straight away with no
                            // confirmation dialog.
                            onPermanentDelete(selectedUris.toList())
                            selectionMode = false
                            selectedUris = emptySet()
                        }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(Icons.Rounded.DeleteSweep, null, tint = chrome.danger, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "删除 (${selectedUris.size})",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = chrome.danger
                        )
                    }
                }
            }
        }
    }

    // 清空确认
    if (showClearAllDialog) {
        // Placed after the Column so it draws over the grid. The count in the message comes from
        // records.size, and confirming calls onClearAll before hiding the dialog.
        AppMessageDialog(
            title = "清空回收站",
            message = "将删除回收站中的 ${records.size} 项，删除后无法在轻相册内恢复。部分手机仍会将文件保留在系统相册的“最近删除”中。如需立即释放空间，请前往系统相册清空。",
            confirmText = "确认清空",
            dismissText = "取消",
            tone = AppDialogTone.DANGER,
            onConfirm = { onClearAll(); showClearAllDialog = false },
            onDismiss = { showClearAllDialog = false }
        )
    }
}

/*
 * Holds helpers for the recycle bin screen: small accessors over Compose MutableState values,
 * callbacks that pass media URIs to an action, and a builder for the lazy grid. The selection (a
 * set of mediaUri strings), selection mode and preview index are MutableState objects shared by
 * the grid content and the action helpers. Confirm and cancel pass the current selection to the
 * callback before clearing it and leaving selection mode.
 */

fun readBooleanState(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun writeBooleanState(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

fun readSelectedSet(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun readIntState(state: MutableState<Int>): Int {
    return state.value
}

fun writeIntState(state: MutableState<Int>, index: Int) {
    state.value = index
}

private fun readPendingFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun writePendingFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun invokeWithSelectedUri(
    onAction: (List<String>) -> Unit,
    records: List<OrganizeRecordEntity>,
    previewIndex: MutableState<Int>,
    key: String,
) {
    // previewIndex must be within the bounds of records, or the lookup throws
    // IndexOutOfBoundsException. For example, index 2 with three records sends a one-element list
    // holding the third record's mediaUri.
    onAction(listOf(records[readIntState(previewIndex)].mediaUri))
}

private fun invokeWithSelectedUriAlt(
    onAction: (List<String>) -> Unit,
    records: List<OrganizeRecordEntity>,
    previewIndex: MutableState<Int>,
    key: String,
) {
    onAction(listOf(records[readIntState(previewIndex)].mediaUri))
}

// Builds the grid content: a full-width header, one header plus items per section,
// an empty placeholder when there are no records, and a full-width footer.
internal fun LazyGridScope.recycleBinGridContent(
    sections: List<Pair<String, List<OrganizeRecordEntity>>>,
    records: List<OrganizeRecordEntity>,
    onClose: () -> Unit,
    chrome: ThemeChrome,
    accent: Color,
    totalSize: Long,
    selectionMode: MutableState<Boolean>,
    selection: MutableState<Set<String>>,
    showClearDialog: MutableState<Boolean>,
    mediaByUri: Map<String, MediaItem>,
    indexByUri: Map<String, Int>,
    previewIndex: MutableState<Int>,
) {
    item(span = { GridItemSpan(maxLineSpan) }) {
        RecycleBinHeaderItem(onClose, chrome, records, accent, totalSize, selectionMode, selection, showClearDialog).run { invoke() }
    }
    for ((monthKey, items) in sections) {
        // The "header_" prefix separates section header keys from item keys, which are bare
        // mediaUri strings. Lazy grid keys must be unique.
        item(key = "header_$monthKey", span = { GridItemSpan(maxLineSpan) }) {
            Text(monthKey, color = chrome.muted, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 2.dp, top = 4.dp, bottom = 2.dp))
        }
        // Keying items by mediaUri keeps each cell tied to its record when sections change.
        items(items, key = { it.mediaUri }) { record ->
            val uri = record.mediaUri
            // 选择模式下点按切换选中，否则打开预览；长按进入选择模式并选中该项。
            RecycleBinThumbCell(
                item = mediaByUri[uri],
                selected = uri in selection.value,
                selectMode = selectionMode.value,
                onClick = {
                    if (selectionMode.value) selection.value = if (uri in selection.value) selection.value - uri else selection.value + uri
                    else indexByUri[uri]?.let { previewIndex.value = it }
                },
                onLongClick = { selectionMode.value = true; selection.value = selection.value + uri },
            )
        }
    }
    if (records.isEmpty()) {
        // Only records is checked, not sections. The header and footer still surround the
        // placeholder.
        item(span = { GridItemSpan(maxLineSpan) }) {
            RecycleBinEmpty()
        }
    }
    item(span = { GridItemSpan(maxLineSpan) }, content = recycleBinGridFooter)
}

private fun onConfirmAction(
    onAction: (List<String>) -> Unit,
    selection: MutableState<Set<String>>,
    selectionMode: MutableState<Boolean>,
) {
    // toList copies the selection before it is cleared below, so the callback sees the keys as
    // they were.
    onAction(selection.value.toList())
    selection.value = emptySet()
    selectionMode.value = false
}

private fun onCancelAction(
    onAction: (List<String>) -> Unit,
    selection: MutableState<Set<String>>,
    selectionMode: MutableState<Boolean>,
) {
    // The steps run in the same order as in confirm.
    onAction(selection.value.toList())
    selection.value = emptySet()
    selectionMode.value = false
}

/*
 * Draws one square cell of the recycle bin grid, with tap and long-press handlers on the whole
 * square. The cell shows the item's thumbnail in a rounded, clipped box, or a muted delete icon
 * when the item is null. In select mode it adds a tint over the cell and a corner badge that
 * changes with the selected state. Outside select mode, video items get a centered play button
 * instead. The cell keeps no state of its own: the caller passes in the selection and receives
 * taps only through the two callbacks.
 */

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

// 缩略图条的解码尺寸，与 PreviewThumbnailItem 请求的尺寸一致。
private const val SIDEBAR_THUMB_SIZE_PX = 128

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
                    // Always muted, with no controls and no looping. onSeekInteraction flips
                    // videoSeeking, a key of every pointerInput above, so they all restart and
                    // stand down while seeking.
                    VideoPlayer(
                        uri = mediaItem.uri,
                        showSeekBar = false,
                        muted = true,
                        playing = videoPlaying,
                        loop = false,
                        modifier = Modifier.fillMaxSize(),
                        onSeekInteraction = { videoSeeking = it },
                        onPlayingChange = { videoPlaying = it },
                    )
                } else {
                    // Only the still image is transformed. scale and offset are applied in a
                    // graphicsLayer about its centre, so zooming redraws without new layout.
                    ContainedMediaThumbnail(
                        uri = mediaItem.uri,
                        targetPx = 1080,
                        background = Color.Transparent,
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
                    Box(modifier = boxMod.aspectRatio(1f), contentAlignment = Alignment.Center) {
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
