/*
 * Turns a press-and-drag into seek fractions: onSeekStart fires on the first down, onSeek fires
 * for the down and each later event, and onSeekEnd runs in finally, even on cancellation.
 */
package com.jalnetra.photo.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/** Press and drag on the seek bar, reporting the horizontal position as a fraction until release. */
internal suspend fun AwaitPointerEventScope.seekGesture(
  onSeekStart: () -> Unit,
  onSeek: (Float) -> Unit,
  onSeekEnd: () -> Unit,
  pointerInputScope: PointerInputScope,
) {
  // Also accepts presses that other handlers have already consumed.
  val down = awaitFirstDown(requireUnconsumed = false)
  down.consume()
  onSeekStart()
  onSeek(fractionAt(pointerInputScope, down.position.x))
  try {
    while (true) {
      val event = awaitPointerEvent()
      val c = event.changes.firstOrNull() ?: break
      val pressed = c.pressed
      onSeek(fractionAt(pointerInputScope, c.position.x))
      c.consume()
      // The release position is reported before the loop exits.
      if (!pressed) break
    }
  } finally {
    onSeekEnd()
  }
}

// 触点横坐标换算为进度比例，两端各留 6dp
private fun fractionAt(scope: PointerInputScope, x: Float): Float = with(scope) {
  // With a 212px bar at 1x density, x = 106 gives (106 - 6) / 200 = 0.5; the floor of 1 stops
  // division by zero on tiny bars.
  val inset = 6.dp.toPx()
  ((x - inset) / (size.width - 2 * inset).coerceAtLeast(1f)).coerceIn(0f, 1f)
}
