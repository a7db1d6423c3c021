/*
 * Handles one touch sequence on the image preview, from the first press until every pointer lifts,
 * and updates the shared scale and offset states in place. Two or more fingers pinch-zoom and pan,
 * while one finger pans only when the image is zoomed in. Each new offset goes through
 * constrainPreviewOffset.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntSize

internal suspend fun AwaitPointerEventScope.detectPreviewGestures(
    previewScale: MutableState<Float>,
    previewOffset: MutableState<Offset>,
    previewViewportSize: MutableState<IntSize>,
    constrainPreviewOffset: (MutableState<IntSize>, Offset, Float) -> Offset,
) {
    // requireUnconsumed = false lets the gesture start even when another handler has already
    // consumed the press.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val pressed = event.changes.count { it.pressed }
        if (pressed >= 2) {
            // Pinch: zoom and pan together
            val nextScale = (previewScale.value * event.calculateZoom()).coerceIn(1f, 5f)
            previewScale.value = nextScale
            previewOffset.value = constrainPreviewOffset(
                previewViewportSize,
                previewOffset.value + event.calculatePan(),
                nextScale,
            )
            // Every change is consumed so that other pointer handlers ignore this frame.
            event.changes.forEach { it.consume() }
        } else if (previewScale.value > 1.01f && pressed == 1) {
            // Single finger drags only while zoomed in
            val change = event.changes.first()
            previewOffset.value = constrainPreviewOffset(
                previewViewportSize,
                previewOffset.value + change.positionChange(),
                previewScale.value,
            )
            change.consume()
        }
    } while (event.changes.any { it.pressed })

    // Once all fingers are up, the offset is clamped once more against the final scale and
    // viewport size.
    previewOffset.value = constrainPreviewOffset(
        previewViewportSize,
        previewOffset.value,
        previewScale.value,
    )
}
