/*
 * Handles one pointer gesture per call in the Initial pass, ahead of child handlers. Single-finger
 * presses pass through untouched; once two fingers are down, the gesture becomes a pinch that
 * undoes any drag selection, steps the column count and consumes events until every pointer lifts.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 处理总览双指捏合改变列数；第二根手指按下时撤销进行中的拖动选择。
 * Handles the overview pinch: zooming in reduces the column count (down to 3), zooming out raises it (up to 6),
 * keeping the first visible item in place. A pinch cancels any drag selection in progress.
 */
internal suspend fun AwaitPointerEventScope.handlePinchAndSelect(
    gridState: LazyGridState,
    gestureScope: CoroutineScope,
    currentSelectedUris: State<Set<String>>,
    selectionBeforePressRef: MutableState<Set<String>>,
    dragSelectionClaimed: MutableState<Boolean>,
    dragPosition: MutableState<Offset?>,
    dragBaselineUris: MutableState<Set<String>>,
    selectedUris: MutableState<Set<String>>,
    dragStartIndex: MutableIntState,
    overviewPinching: MutableState<Boolean>,
    gridColumns: MutableIntState,
) {
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // The selection snapshot and the drag-claim reset happen on every new press, before any
    // pointer moves.
    selectionBeforePressRef.value = currentSelectedUris.value
    dragSelectionClaimed.value = false
    var isMultiplePointerGesture = false
    var accumulatedZoom = 1f
    try {
        do {
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            val pressedPointers = event.changes.count { it.pressed }
            if (pressedPointers >= 2) {
                // Runs on the first two-finger event only: it restores the drag baseline selection
                // and clears the drag position and start index.
                if (!isMultiplePointerGesture && dragPosition.value != null) {
                    selectedUris.value = dragBaselineUris.value
                    dragPosition.value = null
                    dragStartIndex.intValue = -1
                }
                isMultiplePointerGesture = true
                overviewPinching.value = true
                // Zoom compounds across events. For example, factors 1.1 then 1.12 give 1.232,
                // which crosses 1.22, so 4 columns become 3.
                accumulatedZoom *= event.calculateZoom()
                val targetColumns = when {
                    accumulatedZoom >= 1.22f -> (gridColumns.intValue - 1).coerceAtLeast(3)
                    accumulatedZoom <= 0.82f -> (gridColumns.intValue + 1).coerceAtMost(6)
                    else -> gridColumns.intValue
                }
                if (targetColumns != gridColumns.intValue) {
                    // The anchor is read before the column change relayouts the grid. scrollToItem
                    // is launched because AwaitPointerEventScope cannot call other suspend
                    // functions.
                    val anchorIndex = gridState.firstVisibleItemIndex
                    gridColumns.intValue = targetColumns
                    gestureScope.launch {
                        gridState.scrollToItem(anchorIndex)
                    }
                }
                // The reset happens even when the count is clamped at 3 or 6, so each step needs a
                // fresh full zoom.
                if (accumulatedZoom >= 1.22f || accumulatedZoom <= 0.82f) {
                    accumulatedZoom = 1f
                }
            }
            // Once pinching starts, every change is consumed until all fingers lift.
            if (isMultiplePointerGesture) {
                event.changes.forEach { it.consume() }
            }
        } while (event.changes.any { it.pressed })
    } finally {
        // This is in finally so the flag clears even on cancellation.
        overviewPinching.value = false
    }
}
