/*
 * Seek-interaction callback that ignores its flag; installed when controls reset.
 */
package com.jalnetra.photo.ui.components

internal object VideoPlayerSeekInteractionNoOp : (Boolean) -> Unit {
  override fun invoke(active: Boolean) {}
}
