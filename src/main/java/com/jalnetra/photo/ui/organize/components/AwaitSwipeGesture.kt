/*
 * Runs one touch swipe from press to lift. Per-event movement is summed, a drag starts once the
 * sum passes touch slop, onDrag reports lock-filtered totals while the finger moves, and onDragEnd
 * reports the final offset and dominant axis on lift. A second finger, a consumed event or a lift
 * ends the loop.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.LayoutCoordinates
import com.jalnetra.photo.ui.organize.strategies.SwipeAxisLock
import kotlin.math.abs

/**
 * 在本 scope 上等待按下，並把整段滑動手勢走完。
 *
 * 各 callback 以 State 傳入，每次呼叫都取當下最新的值。
 *
 * [animating] 或 [gestureBlocked] 為 true 時，不累積位移、不觸發 [onDrag]，也不送出 [onDragEnd]。
 *
 * [axisLocked]：把拖曳鎖在起手的軸上（見 [SwipeAxisLock]）。
 */
internal suspend fun AwaitPointerEventScope.awaitSwipeGesture(
    animating: Boolean,
    gestureBlocked: Boolean,
    axisLocked: Boolean,
    a11yCategorizeDragActive: State<Boolean>,
    cancelDrag: State<() -> Unit>,
    containerCoordinates: MutableState<LayoutCoordinates?>,
    onPointerMove: State<(Offset) -> Unit>,
    onDragEnd: State<(Float, Float, String) -> Unit>,
    onDrag: State<(Float, Float) -> Unit>,
) {
    // The lock is created per call, so an axis chosen in one gesture never carries into the next.
    val lock = SwipeAxisLock(axisLocked)
    // With requireUnconsumed = false, the gesture can start even after another handler consumed
    // the press.
    awaitFirstDown(requireUnconsumed = false)
    // 之後的事件都在 Final pass 讀取。
    var pending = awaitPointerEvent(PointerEventPass.Final)
    // Stays false until slop is crossed, and until then nothing is consumed and no drag callback
    // fires.
    var dragging = false
    var swipeX = 0.0f
    var swipeY = 0.0f

    while (true) {
        // Only the first change is tracked, so the swipe follows one pointer; an event with no
        // changes ends silently.
        val change = pending.changes.firstOrNull() ?: return
        // 分類拖曳進行中時開啟資料夾導向。
        if (a11yCategorizeDragActive.value) lock.enableFolderSteering()
        // More than one finger pressed: cancel an active drag and end the gesture.
        val pressed = pending.changes.count { it.pressed }
        if (pressed > 1) {
            // cancelDrag runs only if slop was already crossed, and onDragEnd is never sent on
            // this path.
            if (dragging) cancelDrag.value()
            return
        }
        // 把指標位置換算成 root 座標回報；容器座標不存在或已脫離時略過。
        if (!change.isConsumed) {
            // This also runs before slop and while animating or blocked, so position is still
            // reported when the drag is ignored.
            containerCoordinates.value?.takeIf { it.isAttached }?.let { coordinates ->
                onPointerMove.value(coordinates.localToRoot(change.position))
            }
        }

        // changedToUp is false for consumed changes, so a lift consumed elsewhere reaches the
        // isConsumed return instead.
        if (change.changedToUp()) {
            if (dragging && !animating && !gestureBlocked) {
                // The lift's own delta was never added to the totals, so it is added here before
                // the lock filters it.
                val endX = lock.x(swipeX + change.positionChange().x)
                val endY = lock.y(swipeY + change.positionChange().y)
                // Example: endX -120 and endY 40 give "h"; equal magnitudes give "v".
                val heading = if (abs(endX) > abs(endY)) "h" else "v"
                onDragEnd.value(endX, endY, heading)
            }
            return
        }
        // 事件已被其他處理者消費：結束手勢。
        if (change.isConsumed) return
        // Ignore movement while animating or while gestures are blocked.
        if (!animating && !gestureBlocked) {
            val dx = change.positionChange().x
            val dy = change.positionChange().y
            swipeX += dx
            swipeY += dy

            // 位移超過 touch slop 才開始拖曳，並以起手方向鎖軸。
            if (!dragging && (abs(swipeX) > viewConfiguration.touchSlop || abs(swipeY) > viewConfiguration.touchSlop)) {
                // Example: if touch slop were 8 px, totals of (9, 2) start the drag and begin
                // receives (9, 2).
                lock.begin(swipeX, swipeY)
                dragging = true
            }

            if (dragging) {
                // Changes stay unconsumed before slop, leaving small movements to other handlers.
                change.consume()
                onDrag.value(lock.x(swipeX), lock.y(swipeY))
            }
        }

        pending = awaitPointerEvent(PointerEventPass.Final)
    }
}
