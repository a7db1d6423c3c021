/*
 * Handles each gesture on the initial pass so it sees pointers before the grid's children do, and
 * records the selection as it was at first press. When two or more pointers are down, the gesture
 * becomes a pinch: drag selection is cancelled, and the accumulated zoom moves the column count
 * one step at a time. Each step is written to savedGridColumns, and the grid scrolls back to the
 * item that was first visible. The pinching flag is cleared when the gesture ends and again if the
 * coroutine is cancelled.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.detectPinchSelection(
    gridState: LazyGridState,
    coroutineScope: CoroutineScope,
    currentSelected: State<Set<String>>,
    selectionBeforePress: MutableState<Set<String>>,
    dragSelectionClaimed: MutableState<Boolean>,
    currentGridColumns: State<Int>,
    pinching: MutableState<Boolean>,
    entranceWindowOpen: MutableState<Boolean>,
    dragPosition: MutableState<Offset?>,
    dragBaseline: MutableState<Set<String>>,
    selected: MutableState<Set<String>>,
    savedGridColumns: MutableIntState,
) {
    try {
        awaitEachGesture {
            // requireUnconsumed = false lets a press start tracking even if another handler
            // already consumed it.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            selectionBeforePress.value = currentSelected.value
            dragSelectionClaimed.value = false
            var pinchGridColumns = currentGridColumns.value
            var pinchStarted = false
            // Running product of zoom factors since the last column step.
            var pinchDeadband = 1f
            var event = awaitPointerEvent(pass = PointerEventPass.Initial)
            while (true) {
                val pressedCount = event.changes.count { it.pressed }
                if (pressedCount >= 2) {
                    if (!pinchStarted) {
                        pinchStarted = true
                        pinching.value = true
                        entranceWindowOpen.value = false
                        // A pinch cancels any drag selection in progress.
                        if (dragPosition.value != null) selected.value = dragBaseline.value
                        dragPosition.value = null
                    }
                    // Accumulated zoom; one column step once it passes a threshold.
                    pinchDeadband *= event.calculateZoom()
                    val targetColumns = when {
                        // Example: zoom factors 1.1 then 1.12 multiply to 1.232, so 4 columns
                        // become 3. Spreading the fingers gives fewer columns, clamped to between
                        // 2 and 7.
                        pinchDeadband >= 1.22f -> (pinchGridColumns - 1).coerceAtLeast(2)
                        pinchDeadband <= 0.82f -> (pinchGridColumns + 1).coerceAtMost(7)
                        else -> pinchGridColumns
                    }
                    if (targetColumns != pinchGridColumns) {
                        // Read before the column count changes so the same leading item stays in
                        // view after relayout.
                        val anchor = gridState.firstVisibleItemIndex
                        pinchGridColumns = targetColumns
                        savedGridColumns.intValue = targetColumns
                        coroutineScope.launch { gridState.scrollToItem(anchor) }
                    }
                    // Resetting after any crossing, even a clamped one, allows at most one step
                    // per threshold crossing.
                    if (pinchDeadband >= 1.22f || pinchDeadband <= 0.82f) pinchDeadband = 1f
                }
                // Once a pinch starts, every later change is consumed, which keeps the pinch from
                // also being seen as scrolling or tapping.
                if (pinchStarted) event.changes.forEach { it.consume() }
                if (event.changes.any { it.pressed }.not()) break
                event = awaitPointerEvent(pass = PointerEventPass.Initial)
            }
            pinching.value = false
        }
    } finally {
        // Runs when the detector's coroutine is cancelled mid-gesture, which skips the reset
        // inside the loop.
        pinching.value = false
    }
}
