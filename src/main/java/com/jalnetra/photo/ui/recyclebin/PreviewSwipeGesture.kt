/*
 * Handles one touch sequence per call, from first press to release. It sums the first pointer's
 * movement on both axes and reads the current index, item count and zoom from the passed states.
 * On release it may ask the callback for the previous or next index.
 */
package com.jalnetra.photo.ui.recyclebin

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

/** 预览翻页手势：只跟踪第一个指针，松手时若未放大且横向滑动超过阈值则切换到上一张/下一张。 */
internal suspend fun AwaitPointerEventScope.previewSwipeGesture(
    currentIdx: State<Int>,
    sizeUpdated: State<Int>,
    onIndexUpdated: State<(Int) -> Unit>,
    scale: MutableState<Float>,
) {
    awaitFirstDown()
    var totalDx = 0f
    var totalDy = 0f
    var moved = false

    while (true) {
        val event = awaitPointerEvent()
        // Only the first change in each event is read, so other fingers' motion is ignored.
        val change = event.changes.first()
        totalDx += change.positionChange().x
        totalDy += change.positionChange().y
        // Once set, moved stays true even if the finger drifts back toward the start.
        if (abs(totalDx) > 8f || abs(totalDy) > 8f) moved = true
        if (change.changedToUp()) {
            // 仅在未放大时（scale <= 1）按横向位移翻页
            if (scale.value <= 1f && moved && abs(totalDx) > abs(totalDy) && abs(totalDx) > 80f) {
                // A positive dx is a rightward drag and asks for the previous index. For example,
                // dx = 120 and dy = 30 at index 0 changes nothing.
                if (totalDx > 0 && currentIdx.value > 0) {
                    onIndexUpdated.value(currentIdx.value - 1)
                } else if (totalDx < 0 && currentIdx.value < sizeUpdated.value - 1) {
                    onIndexUpdated.value(currentIdx.value + 1)
                }
            }
            return
        }
    }
}
