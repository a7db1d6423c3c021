package com.jalnetra.photo.ui.album

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.theme.LocalAppAccent

/** 拖动框选里的命中查找：expandGap 为 true 时落在格缝中取最近的格。 */
internal fun LazyGridState.hitIndex(at: Offset, expandGap: Boolean): Int? = hitIndex(this, at, expandGap)

/**
 * 按大小浏览的网格：捏合在 2–7 列间切换，长按后拖动按范围加选或减选，
 * 多选中点按切换选中，否则打开预览。
 */
@Composable
internal fun SizeAlbumBrowser(
    photos: List<MediaItem>,
    selected: MutableState<Set<String>>,
    onPreview: (List<MediaItem>, Int) -> Unit,
) {
    val accent = LocalAppAccent.current
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    val columns = remember { mutableIntStateOf(4) }
    val pinching = remember { mutableStateOf(false) }
    val claimed = remember { mutableStateOf(false) }
    val beforePress = remember { mutableStateOf(emptySet<String>()) }
    val baseline = remember { mutableStateOf(emptySet<String>()) }
    val anchor = remember { mutableStateOf<Int?>(null) }
    val dragEnd = remember { mutableStateOf(-1) }
    val dragSelects = remember { mutableStateOf(true) }
    val selecting = remember { mutableStateOf(false) }
    val dragPosition = remember { mutableStateOf<Offset?>(null) }
    val entranceOpen = remember { mutableStateOf(false) }
    val focusUri = remember { mutableStateOf<String?>(null) }
    // 选中集合被清空（如操作条取消）时退出多选。
    LaunchedEffect(selected.value.isEmpty()) { if (selected.value.isEmpty()) selecting.value = false }
    val currentSelected = rememberUpdatedState(selected.value)
    val currentColumns = rememberUpdatedState(columns.intValue)
    val uris = remember(photos) { photos.map { it.uri.toString() } }
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns.intValue),
        state = gridState,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                detectPinchSelection(
                    gridState, scope, currentSelected, beforePress, claimed, currentColumns, pinching,
                    entranceOpen, dragPosition, baseline, selected, columns,
                )
            }
            .pointerInput(uris) {
                detectSizeAlbumDragSelection(
                    uris, gridState, pinching, claimed, beforePress, baseline, anchor, dragEnd,
                    dragSelects, selecting, dragPosition, selected,
                )
            },
    ) {
        itemsIndexed(photos, key = { _, item -> item.uri.toString() }) { index, item ->
            val uri = uris[index]
            val checked = uri in selected.value
            Box(
                Modifier
                    .aspectRatio(1f)
                    .semantics(properties = SizeAlbumItemSemantics(checked, selecting, uri, selected))
                    .semantics { contentDescription = item.name }
                    .clickable(
                        onClick = SizeAlbumItemClick(
                            checked, uri, onPreview, photos, index, claimed, pinching, selecting, selected, focusUri,
                        ),
                    ),
            ) {
                MediaThumbnail(item.uri, Modifier.fillMaxSize())
                if (checked) Box(Modifier.fillMaxSize().background(accent.copy(alpha = 0.35f)))
            }
        }
    }
}
