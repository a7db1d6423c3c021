/*
 * Maps tap gestures on a big-video row to haptics, favorite-burst animation state and the row's
 * callbacks.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

/** 双击触发收藏动画并回调；长按与单击直接回调。 */
internal suspend fun PointerInputScope.detectBigVideoTapGestures(
  haptics: HapticFeedback,
  favorite: Boolean,
  favoriteBurstFilled: MutableState<Boolean>,
  favoriteBurstTrigger: MutableState<Int>,
  onDoubleClick: () -> Unit,
  onLongClick: () -> Unit,
  onClick: () -> Unit,
) {
  // Because onDoubleTap is given, a single tap fires onTap only after the double-tap window
  // expires.
  detectTapGestures(
    onDoubleTap = {
      haptics.performHapticFeedback(HapticFeedbackType.LongPress)
      favoriteBurstFilled.value = !favorite
      favoriteBurstTrigger.value += 1
      onDoubleClick()
    },
    onLongPress = { onLongClick() },
    onTap = { onClick() },
  )
}
