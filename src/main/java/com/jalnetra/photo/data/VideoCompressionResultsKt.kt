/*
 * Turns a history record into a synthetic COMPLETE task so finished results can be shown next to
 * real tasks.
 */
@file:JvmName("VideoCompressionResultsKt")

package com.jalnetra.photo.data

import com.jalnetra.photo.data.local.CompressionHistoryEntity
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity

fun CompressionHistoryEntity.toCompletedTask(sourceName: String): VideoCompressionTaskEntity {
    val safeSourceName = sourceName.ifBlank { mediaUri.substringAfterLast('/').ifBlank { "视频" } }
    // A record without a task ID gets one from its row id, e.g. history-7.
    val completedTaskId = taskId.ifBlank { "history-$id" }

    // Fields that history lacks are zeroed, and both size fields take the compressed size.
    return VideoCompressionTaskEntity(
        taskId = completedTaskId,
        sourceUri = mediaUri,
        sourceName = safeSourceName,
        sourceSize = originalSize,
        sourceDateModified = 0L,
        profile = profile,
        targetHeight = 0,
        status = "COMPLETE",
        progress = 100,
        estimatedOutputSize = compressedSize,
        actualOutputSize = compressedSize,
        outputUri = outputUri,
        error = "",
        createdAt = createdAt,
        updatedAt = createdAt
    )
}
