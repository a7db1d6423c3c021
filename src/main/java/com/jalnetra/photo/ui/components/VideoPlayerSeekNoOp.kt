package com.jalnetra.photo.ui.components

/** Seek callback left on [VideoControlsState] once the player is disposed; does nothing. */
internal object VideoPlayerSeekNoOp : (Long) -> Unit {
  /**
   * positionMs is ignored, so a seek that arrives after SeekControlsReset runs has no effect.
   */
  override fun invoke(positionMs: Long) {
  }
}
