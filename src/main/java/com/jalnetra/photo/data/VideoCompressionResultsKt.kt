@file:JvmName("VideoCompressionResultsKt")

package com.jalnetra.photo.data

import com.jalnetra.photo.data.local.CompressionHistoryEntity
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity

fun CompressionHistoryEntity.toCompletedTask(sourceName: String): VideoCompressionTaskEntity {
    // Name falls back to the URI's last path segment, then to a fixed label.
    val safeSourceName = sourceName.ifBlank { mediaUri.substringAfterLast('/').ifBlank { "视频" } }
    // A blank task id becomes a history-prefixed id, e.g. id 7 gives history-7.
    val completedTaskId = taskId.ifBlank { "history-$id" }

    return VideoCompressionTaskEntity(
        id = completedTaskId,
        sourceUri = mediaUri,
        sourceName = safeSourceName,
        originalSizeBytes = originalSize,
        durationMs = 0L,
        profile = profile,
        bitrate = 0,
        status = "COMPLETE",
        progress = 100,
        estimatedSizeBytes = compressedSize,
        actualSizeBytes = compressedSize,
        outputUri = outputUri,
        errorMessage = null,
        createdAt = createdAt,
        updatedAt = createdAt
    )
}
