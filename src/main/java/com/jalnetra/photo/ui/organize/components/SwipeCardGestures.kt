/*
 * Turns raw pointer events on one swipe card into long-press, single-click, double-click,
 * drag-progress and drag-end callbacks. Each gesture gets a fresh SwipeAxisLock and starts from
 * the drag offset passed in. Finger movement is measured in root coordinates from the down point,
 * so the card moving under the finger does not skew the delta. The long-press timer and the
 * delayed single click run in a scope built from the caller's coroutine context. Callbacks are
 * read from State holders at each use, so the newest lambdas apply without restarting the input
 * block.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.LayoutCoordinates
import com.jalnetra.photo.ui.organize.strategies.SwipeAxisLock
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 單張滑動卡片的手勢入口：負責把長按、雙擊、單擊判斷與拖曳狀態切換統一收斂。
 */
internal suspend fun PointerInputScope.swipeCardGestures(
    axisLocked: Boolean,
    dragX: Float,
    dragY: Float,
    onDragCancel: () -> Unit,
    animating: Boolean,
    cardCoordinates: MutableState<LayoutCoordinates?>,
    latestOnLongClick: State<(() -> Unit)?>,
    latestCategorizeDrag: State<Boolean>,
    latestCancel: State<() -> Unit>,
    latestPointer: State<(Offset) -> Unit>,
    latestGestureBlocked: State<Boolean>,
    latestDragEnd: State<(Float, Float, String) -> Unit>,
    latestOnDoubleClick: State<() -> Unit>,
    latestOnClick: State<() -> Unit>,
    latestDrag: State<(Float, Float) -> Unit>,
) {
    // 協程作用域：在 pointerInput 內部單擊延遲判定 + 長按 timer
    val clickScope = CoroutineScope(coroutineContext)
    // Declared outside awaitEachGesture so it survives between gestures: if this job is still
    // active when the next tap ends, that tap becomes a double click.
    var pendingClick: Job? = null

    awaitEachGesture {
        val lock = SwipeAxisLock(axisLocked)
        val down = awaitFirstDown()
        // The down point is kept in root coordinates; when the card is missing or detached it is
        // null, and drag deltas fall back to summing positionChange.
        val downCardLocal = cardCoordinates.value?.takeIf { it.isAttached }
        val downRoot = downCardLocal?.localToRoot(down.position)
        // Targets are the anchor plus the finger delta: an anchor of 40 with a 25px move gives 65
        // before the lock adjusts it.
        val dragAnchorX = dragX
        val dragAnchorY = dragY
        var isDragging = false
        var longPressTriggered = false

        // 長按 timer：手指按住超過長按時間後觸發 onLongClick
        val triggerLongPress = latestOnLongClick.value
        // The timer exists only when a long-click handler is set. After longPressTimeoutMillis it
        // fires only if no drag has begun, and it cancels any pending click so the hold is not
        // also counted as a tap.
        val longPressJob = if (triggerLongPress != null) {
            clickScope.launch {
                delay(viewConfiguration.longPressTimeoutMillis)
                if (!isDragging) {
                    longPressTriggered = true
                    // 取消單擊判定 — 這是長按不是單擊
                    pendingClick?.cancel()
                    pendingClick = null
                    triggerLongPress()
                }
            }
        } else null

        var finalDragX = 0f; var finalDragY = 0f

        while (true) {
            val event = awaitPointerEvent()
            // An event with no changes ends the gesture without any callback.
            val change = event.changes.firstOrNull() ?: break
            if (latestCategorizeDrag.value) {
                lock.enableFolderSteering()
            }

            val pressedCount = event.changes.count { it.pressed }
            // A second pressed finger aborts the gesture, cancels both timers and runs the cancel
            // callback.
            if (pressedCount > 1) {
                longPressJob?.cancel()
                pendingClick?.cancel()
                latestCancel.value()
                return@awaitEachGesture
            }

            val cardLocal = cardCoordinates.value?.takeIf { it.isAttached }
            if (cardLocal != null) {
                // The pointer position is reported in root coordinates on every event, including
                // the release.
                latestPointer.value(cardLocal.localToRoot(change.position))
            }

            // Blocking consumes every change and reports through onDragCancel, not latestCancel.
            if (latestGestureBlocked.value) {
                longPressJob?.cancel()
                event.changes.forEach { it.consume() }
                onDragCancel()
                return@awaitEachGesture
            }

            // Once dragging, this code consumes the change itself, so the !isDragging check keeps
            // its own drag alive.
            if (change.isConsumed && !isDragging) {
                // 事件已被其他元件消費，放棄這次手勢
                longPressJob?.cancel()
                return@awaitEachGesture
            }

            if (change.changedToUp()) {
                longPressJob?.cancel() // 放手就取消長按 timer
                if (isDragging) {
                    val localNow = cardCoordinates.value?.takeIf { it.isAttached }
                    val rootNow = localNow?.localToRoot(change.position)
                    if (downRoot != null && rootNow != null) {
                        finalDragX = rootNow.x - downRoot.x
                        finalDragY = rootNow.y - downRoot.y
                    }
                    val targetX = lock.x(dragAnchorX + finalDragX)
                    val targetY = lock.y(dragAnchorY + finalDragY)
                    // Direction is "h" only when horizontal strictly exceeds vertical; a target of
                    // (30, -30) gives "v".
                    val direction = if (abs(targetX) > abs(targetY)) "h" else "v"
                    latestDragEnd.value(targetX, targetY, direction)
                } else if (!longPressTriggered) {
                    // 沒有進入拖曳 + 長按沒觸發 → 走單雙擊判定
                    if (pendingClick?.isActive == true) {
                        pendingClick?.cancel()
                        pendingClick = null
                        latestOnDoubleClick.value()
                    } else {
                        pendingClick = clickScope.launch {
                            delayedSwipeCardClick(latestOnClick)
                        }
                    }
                }
                return@awaitEachGesture
            }

            // While animating, moves are ignored, but release and multi-touch are still handled
            // because they are checked above.
            if (animating) {
                continue
            }

            val dx = change.positionChange().x
            val dy = change.positionChange().y
            val nextCardLocal = cardCoordinates.value?.takeIf { it.isAttached }
            val nextRoot = nextCardLocal?.localToRoot(change.position)
            if (downRoot != null && nextRoot != null) {
                finalDragX = nextRoot.x - downRoot.x
                finalDragY = nextRoot.y - downRoot.y
            } else {
                finalDragX += dx
                finalDragY += dy
            }
            // A drag starts when either axis passes touchSlop: with a slop of 8, a delta of (5, 9)
            // starts it, and lock.begin receives that delta.
            if (!isDragging && (abs(finalDragX) > viewConfiguration.touchSlop || abs(finalDragY) > viewConfiguration.touchSlop)) {
                longPressJob?.cancel() // 真的開始拖了就取消長按候選
                isDragging = true
                lock.begin(finalDragX, finalDragY)
            }
            if (isDragging) {
                // Consuming the change keeps parent handlers from also acting on the drag.
                change.consume()
                val targetX = lock.x(dragAnchorX + finalDragX)
                val targetY = lock.y(dragAnchorY + finalDragY)
                latestDrag.value(targetX, targetY)
            }
        }
    }
}
