/*
 * Fullscreen callback that does nothing; SeekControlsReset installs it on disposal.
 */
package com.jalnetra.photo.ui.components

internal object VideoPlayerFullscreenNoOp : () -> Unit {
  override fun invoke() {}
}
