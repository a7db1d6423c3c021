/*
 * Overview grid over the items with multi-select and batch keep or delete. Selection is one set of
 * uri strings in state. Cell taps, the select-all toggle and drag selection all write that set,
 * and a batch action maps it back to items in list order, then clears it. A single pointerInput on
 * the grid passes each gesture to handlePinchAndSelect. That handler shares with the cell content
 * the column count, the drag anchor and baseline, and the pinch and drag-claim flags. Changing the
 * column count animates the cell fraction.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.OrganizeStatus
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * 总览容器：网格（双指捏合 3–6 列）、多选，批量保留 / 删除。
 * [onBatch] 收到选中的项与目标状态；选择随后清空。
 */
@Composable
internal fun PhotoOverviewGrid(
    items: List<MediaItem>,
    statuses: Map<String, OrganizeStatus>,
    isVideo: Boolean,
    onBatch: (List<MediaItem>, OrganizeStatus) -> Unit,
    onClose: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val gridState = rememberLazyGridState()
    val gestureScope = rememberCoroutineScope()
    // Starts at four columns; pinch gestures change this value and the grid re-lays out.
    val gridColumns = remember { mutableIntStateOf(4) }
    // The overview opens in selection mode: a tap toggles a cell.
    val selectionMode = remember { mutableStateOf(true) }
    // Every selection path keys items by uri.toString(), matching the filter in batch.
    val selectedUris = remember { mutableStateOf(setOf<String>()) }
    val dragSelectionClaimed = remember { mutableStateOf(false) }
    val overviewPinching = remember { mutableStateOf(false) }
    val previewIndex = remember { mutableStateOf<Int?>(null) }
    val selectionBeforePress = remember { mutableStateOf(setOf<String>()) }
    val dragPosition = remember { mutableStateOf<Offset?>(null) }
    val dragBaselineUris = remember { mutableStateOf(setOf<String>()) }
    val dragStartIndex = remember { mutableIntStateOf(-1) }
    // The gesture block is keyed on Unit and never restarts, so it reads the latest selection
    // through this updated state instead of a captured set.
    val currentSelected = rememberUpdatedState(selectedUris.value)
    // Four columns give 0.25; the animated value eases toward it after a pinch changes the count.
    val targetCellFraction = 1f / gridColumns.intValue
    val animatedCellFraction = animateFloatAsState(targetCellFraction, label = "overviewCell")
    BackHandler(onBack = onClose)

    Column(Modifier.fillMaxSize().background(chrome.surface).statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("✕", color = chrome.onBackground, fontSize = 20.sp, modifier = Modifier.noRippleClickable(onClose).testTag("overview_close"))
            Text("已选 ${selectedUris.value.size} / ${items.size}", color = chrome.onBackground, fontSize = 15.sp, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
            Text("全选", color = chrome.onBackground, fontSize = 15.sp, modifier = Modifier.noRippleClickable {
                // Compares sizes only: when the set is as large as the list it clears, otherwise
                // it selects every item.
                selectedUris.value = if (selectedUris.value.size == items.size) emptySet() else items.mapTo(HashSet()) { it.uri.toString() }
            })
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(gridColumns.intValue),
            state = gridState,
            modifier = Modifier.weight(1f).fillMaxWidth().pointerInput(Unit) {
                // awaitEachGesture runs the handler once per gesture, from first touch until all
                // pointers lift, then waits for the next one.
                awaitEachGesture {
                    handlePinchAndSelect(
                        gridState, gestureScope, currentSelected, selectionBeforePress, dragSelectionClaimed, dragPosition,
                        dragBaselineUris, selectedUris, dragStartIndex, overviewPinching, gridColumns,
                    )
                }
            },
            contentPadding = PaddingValues(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Cells get both the animated fraction and the target fraction, plus the same state
            // objects the gesture handler writes.
            PhotoOverviewItemContent(
                items, statuses, isVideo, animatedCellFraction, targetCellFraction, selectedUris, gridColumns,
                selectionMode, dragSelectionClaimed, overviewPinching, previewIndex,
            )
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // The filter keeps list order. An empty selection skips onBatch but still clears.
            fun batch(status: OrganizeStatus) {
                val selected = items.filter { it.uri.toString() in selectedUris.value }
                if (selected.isNotEmpty()) onBatch(selected, status)
                // Cleared even after onBatch, so a second tap cannot resend the same items.
                selectedUris.value = emptySet()
            }
            Text("保留", color = chrome.onBackground, fontSize = 16.sp, modifier = Modifier.noRippleClickable { batch(OrganizeStatus.KEEP) }.testTag("overview_keep"))
            Text("删除", color = chrome.danger, fontSize = 16.sp, modifier = Modifier.noRippleClickable { batch(OrganizeStatus.DELETE) }.testTag("overview_delete"))
        }
    }
}
