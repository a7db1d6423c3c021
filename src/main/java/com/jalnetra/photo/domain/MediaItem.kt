/*
 * Holds one photo or video and derives its capture time, whether it should be compressed, and its
 * estimated size after compression.
 */
package com.jalnetra.photo.domain

import android.net.Uri

data class MediaItem(
    val id: Long,
    val uri: Uri,
    val name: String,
    val type: MediaType,
    val added: Long,
    val size: Long,
    val width: Int,
    val height: Int,
    val durationMs: Long = 0L,
    val mimeType: String = "",
    val isScreenshot: Boolean = false,
    val relativePath: String = "",
    val dateModified: Long = 0L,
    val dateTaken: Long = 0L,
    val isFavorite: Boolean = false,
    val orientation: Int = 0,
    val similarityGroupId: String? = null,
    val similarityConfidence: Float = 0f,
    val recommendedKeep: Boolean = false,
    val recommendationReason: String = ""
) {
    /**
     * Falls back to the added time when dateTaken is zero or negative.
     */
    val capturedAt: Long get() = dateTaken.takeIf { it > 0L } ?: added

    /**
     * Only videos qualify, and only at 100 MiB or more or at least one minute long.
     */
    val isCompressible: Boolean
        get() = type == MediaType.VIDEO && (size >= 100L * 1024L * 1024L || durationMs >= 60_000L)

    val estimatedCompressedSize: Long
        get() = when {
            !isCompressible -> size
            // The ratio depends on height, so a 200 MiB compressible video with height 2160
            // estimates 90 MiB.
            height >= 2160 -> (size * 0.45).toLong()
            height >= 1080 -> (size * 0.55).toLong()
            else -> (size * 0.70).toLong()
        }
}
