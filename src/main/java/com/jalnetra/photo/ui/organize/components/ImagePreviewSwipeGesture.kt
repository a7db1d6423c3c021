/*
 * Follows one pointer from its first down to its release, summing its movement, then turns the
 * total into a jump to a neighbouring item or a dismiss.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.jalnetra.photo.domain.MediaItem
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.detectImagePreviewSwipe(
    currentIndex: Int,
    list: List<MediaItem>,
    onJump: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    var totalX = 0f
    var totalY = 0f
    var isMoving = false

    awaitFirstDown(requireUnconsumed = false)

    while (true) {
        val eventProp = awaitPointerEvent()
        // An event with no changes ends the gesture with neither callback.
        val change = eventProp.changes.firstOrNull() ?: return
        if (!change.pressed && change.previousPressed) break
        val delta = change.position - change.previousPosition
        totalX += delta.x
        totalY += delta.y
        if (abs(totalX) > viewConfiguration.touchSlop || abs(totalY) > viewConfiguration.touchSlop) {
            change.consume()
            isMoving = true
        }
    }

    // A mostly horizontal swipe jumps to the neighbouring item; a downward swipe dismisses.
    when {
        isMoving && abs(totalX) > 100f && abs(totalX) > abs(totalY) -> {
            // Leftward drags (negative x) go forward: totalX -150 at index 3 jumps to 4, only if 4
            // is a valid list index.
            val nextIdx = if (totalX < 0) currentIndex + 1 else currentIndex - 1
            if (nextIdx in list.indices) {
                onJump(nextIdx)
            }
        }
        isMoving && totalY > 100f -> {
            onDismiss()
        }
    }
}
