/*
 * Wraps one call to videoPlayerLambda as a (Composer, Int) function, keeping every player argument
 * so the same call can be repeated with whatever Composer and Int the caller passes.
 */
package com.jalnetra.photo.ui.components

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class VideoPlayerLambda2(
  val uri: Uri,
  val modifier: Modifier,
  val autoPlay: Boolean,
  val looping: Boolean,
  val muted: Boolean,
  val showControls: Boolean,
  val resizeMode: Int,
  val onPlaybackEnded: () -> Unit,
  val onProgress: (Long) -> Unit,
  val onSeek: (Long) -> Unit,
  val fullscreenEnabled: Boolean,
  val controls: VideoControlsState,
  val aspectRatio: Float,
  val content: @Composable (Boolean) -> Unit,
  val `$changed`: Int,
  val `$changed1`: Int,
  val `$default`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The two runtime arguments go last, after the stored `$changed`, `$changed1` and `$default`
   * values, matching the parameter order of videoPlayerLambda.
   */
  override fun invoke(p1: Composer, p2: Int) {
    videoPlayerLambda(uri, modifier, autoPlay, looping, muted, showControls, resizeMode,
        onPlaybackEnded, onProgress, onSeek, fullscreenEnabled, controls, aspectRatio, content,
        `$changed`, `$changed1`, `$default`, p1, p2)
  }
}
