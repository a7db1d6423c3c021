/*
 * On effect disposal, marks the shared VideoControlsState inactive, swaps its seek, fullscreen and
 * seek-interaction callbacks for no-ops, clears dragging, then reports that seek interaction has
 * ended.
 */
package com.jalnetra.photo.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class SeekControlsReset(
  private val controls: VideoControlsState,
  private val latestSeekInteraction: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
  override fun dispose() {
    controls.active = false
    controls.seek = VideoPlayerSeekNoOp
    controls.fullscreen = VideoPlayerFullscreenNoOp
    controls.seekInteraction = VideoPlayerSeekInteractionNoOp
    controls.dragging.value = false
    latestSeekInteraction.value(false)
  }
}
