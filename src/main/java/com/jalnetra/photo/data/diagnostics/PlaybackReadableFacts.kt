/*
 * Holds lengths and first-byte availability from one source inspection.
 */
package com.jalnetra.photo.data.diagnostics

internal data class PlaybackReadableFacts(
  val assetLengthBytes: Long,
  val descriptorSizeBytes: Long,
  val firstByteAvailable: Boolean,
)
