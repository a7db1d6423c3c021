/*
 * Runs one touch sequence for a zoomable photo: each pointer event's pan is summed and its zoom
 * checked, and once transforming latches on, both go to the latest transform callback with the
 * changes consumed; the loop ends when no pointer stays pressed.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.detectZoomPhotoGestures(
    currentScale: State<Float>,
    transform: State<(Offset, Float) -> Unit>
) {
    // Starts even when another handler already consumed the down.
    awaitFirstDown(requireUnconsumed = false)
    var cumulativePanDistance = Offset.Zero
    var transforming = false
    do {
        val event = awaitPointerEvent()
        val panChange = event.calculatePan()
        val zoomChange = event.calculateZoom()
        cumulativePanDistance += panChange
        val pressedCount = event.changes.count { it.pressed }
        // Start transforming on a multi-finger zoom, or on a pan past touch slop while already zoomed in
        if (pressedCount > 1 && zoomChange != 1f || currentScale.value > 1.01f && cumulativePanDistance.getDistance() > viewConfiguration.touchSlop) {
            transforming = true
        }
        // Transforming never resets within one sequence, so later single-finger moves still pan.
        if (transforming) {
            transform.value(panChange, zoomChange)
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
