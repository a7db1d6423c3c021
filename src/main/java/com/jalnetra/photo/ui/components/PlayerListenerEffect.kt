/*
 * Removes the given VideoPlayerListener from the ExoPlayer when the owning Compose effect is
 * disposed.
 */
package com.jalnetra.photo.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerEffect(
  private val player: ExoPlayer,
  private val listener: VideoPlayerListener,
) : DisposableEffectResult {
  override fun dispose() {
    player.removeListener(listener)
  }
}
