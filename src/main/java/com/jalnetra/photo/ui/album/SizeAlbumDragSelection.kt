/*
 * Runs long-press-then-drag range selection over a lazy grid of photo URIs and writes results into
 * shared Compose state. Drag start records the anchor index, snapshots the pre-press selection as
 * baseline, and picks add or remove mode from whether the anchor photo was in that baseline. Each
 * later move rebuilds the selection from the baseline over the anchor-to-current range. A non-null
 * dragPosition marks a claimed drag, and moves are ignored otherwise. A pinch blocks both start
 * and moves.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 大小相册页的手指拖动框选手势。
 *
 * 在网格中的某一项上长按并拖动：
 *  - 以按下前的选中集合作为"拖动基准集合"；
 *  - 长按落点那一项决定本次拖动是要"加选"还是"减选"——
 *      若落点未选中则整段拖动为加选，已经选中则整段拖动为减选；
 *  - 拖动起始点和当前手指所在项之间所有项的选中状态按"加选/减选"模式刷新。
 *
 * 拖动结束后当前多选状态保留。
 *
 * 捏合进行中时忽略长按和拖动。
 */
internal suspend fun PointerInputScope.detectSizeAlbumDragSelection(
    photoUris: List<String>,
    gridState: LazyGridState,
    pinching: MutableState<Boolean>,
    dragSelectionClaimed: MutableState<Boolean>,
    selectionBeforePress: MutableState<Set<String>>,
    dragBaseline: MutableState<Set<String>>,
    dragAnchor: MutableState<Int?>,
    dragEnd: MutableState<Int>,
    dragSelects: MutableState<Boolean>,
    selecting: MutableState<Boolean>,
    dragPosition: MutableState<Offset?>,
    selected: MutableState<Set<String>>,
) {
    fun updateSelection(position: Offset) {
        // With no anchor there is no claimed drag, so the selection is left untouched.
        val startIndex = dragAnchor.value ?: return
        val currentIndex = gridState.hitIndex(position, expandGap = true)
        // If the finger is over no item, keep the last resolved end. If none exists yet, a point
        // left of the grid collapses to the anchor, and any other point extends to the last photo,
        // never below the anchor. Example: anchor 5, 20 photos, first miss at x ≥ 0 gives the
        // range 5..19.
        val endIndex = when {
            currentIndex != null -> currentIndex
            dragEnd.value >= 0 -> dragEnd.value
            position.x < 0f -> startIndex
            else -> photoUris.lastIndex.coerceAtLeast(startIndex)
        }
        dragEnd.value = endIndex
        // Rebuilding from the baseline instead of the current selection lets dragging back shrink
        // the range and restore items passed over. Example: baseline {a} in add mode, range 2..4
        // adds three items, and moving back to 3 leaves {a} plus items 2 and 3.
        selected.value = dragBaseline.value.toMutableSet().apply {
            // min/max makes dragging backward or upward work the same as forward.
            for (index in minOf(startIndex, endIndex)..maxOf(startIndex, endIndex)) {
                // getOrNull skips indices past the end of the list.
                val uri = photoUris.getOrNull(index) ?: continue
                if (dragSelects.value) add(uri) else remove(uri)
            }
        }
    }
    try {
        // A press that hits no photo, or lands during a pinch, leaves dragPosition null, so the
        // drag is ignored. dragEnd = -1 means no end has been resolved yet.
        detectDragGesturesAfterLongPress(
            onDragStart = { position ->
                val index = gridState.hitIndex(position, expandGap = false) ?: return@detectDragGesturesAfterLongPress
                if (pinching.value || index !in photoUris.indices) return@detectDragGesturesAfterLongPress
                dragSelectionClaimed.value = true
                dragBaseline.value = selectionBeforePress.value
                dragAnchor.value = index
                dragEnd.value = -1
                dragSelects.value = photoUris[index] !in dragBaseline.value
                selecting.value = true
                dragPosition.value = position
                updateSelection(position)
            },
            onDragEnd = { dragPosition.value = null },
            onDragCancel = { dragPosition.value = null },
            onDrag = { change, _ ->
                if (!pinching.value && dragPosition.value != null) {
                    // Consuming the change keeps other pointer handlers from acting on this
                    // movement.
                    change.consume()
                    dragPosition.value = change.position
                    updateSelection(change.position)
                }
            },
        )
    } finally {
        // Clears the position on cancellation too, so an interrupted gesture leaves no active
        // drag.
        dragPosition.value = null
    }
}
