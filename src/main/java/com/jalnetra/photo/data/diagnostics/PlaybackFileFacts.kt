/*
 * Runs a size probe and a read probe, storing "ok" or the failing exception's simple class name
 * for IO, security and argument errors. Any other throwable propagates.
 */
package com.jalnetra.photo.data.diagnostics

import java.io.IOException

internal fun collectPlaybackFileFacts(
  querySize: () -> Long?,
  inspectSource: () -> PlaybackReadableFacts,
): Map<String, Any?> = buildMap {
  fun probe(name: String, block: () -> Unit) {
    runCatching(block)
      .onSuccess { put(name, "ok") }
      .onFailure {
        when (it) {
          is IOException, is SecurityException, is IllegalArgumentException -> put(name, it::class.java.simpleName)
          else -> throw it
        }
      }
  }

  // A null or negative size is stored as null while the probe still records "ok".
  probe("sizeQuery") { put("recordedSizeBytes", querySize()?.takeIf { it >= 0L }) }
  probe("sourceRead") {
    val facts = inspectSource()
    put("assetLengthBytes", facts.assetLengthBytes.takeIf { it >= 0L })
    put("descriptorSizeBytes", facts.descriptorSizeBytes.takeIf { it >= 0L })
    put("firstByte", if (facts.firstByteAvailable) "available" else "eof")
  }
}
