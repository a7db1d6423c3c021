/*
 * Releases the ExoPlayer when its effect is disposed; a released player cannot be reused.
 */
package com.jalnetra.photo.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerReleaseEffect(
  private val player: ExoPlayer,
) : DisposableEffectResult {
  override fun dispose() {
    player.release()
  }
}
