/*
 * Describes one video compression job as a row of the video_compression_task table, keyed by
 * taskId. Each row holds the source file's identity, the chosen profile and target height, the
 * job's status and progress, and its estimated and actual output sizes. The companion's two invoke
 * overloads build rows from partial inputs: one for a newly queued job, which leaves the actual
 * size, output URI and error at their defaults, and one that maps compression-history fields onto
 * this shape.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Status and profile are stored as free strings with no check on their values, and outputUri and
 * error use an empty string rather than null.
 */
@Entity(tableName = "video_compression_task")
data class VideoCompressionTaskEntity(
    @PrimaryKey val taskId: String,
    val sourceUri: String,
    val sourceName: String,
    val sourceSize: Long,
    val sourceDateModified: Long,
    val profile: String,
    val targetHeight: Int,
    val status: String,
    val progress: Int,
    val estimatedOutputSize: Long,
    val actualOutputSize: Long = 0L,
    val outputUri: String = "",
    val error: String = "",
    val createdAt: Long,
    val updatedAt: Long,
) {
    /**
     * The history overload also turns a null errorMessage into an empty string.
     */
    companion object {
        /** 入队时以 displayName 记源文件名。 */
        operator fun invoke(taskId: String, sourceUri: String, displayName: String, sourceSize: Long, sourceDateModified: Long, profile: String, targetHeight: Int, status: String, progress: Int, estimatedOutputSize: Long, createdAt: Long, updatedAt: Long) =
            VideoCompressionTaskEntity(taskId = taskId, sourceUri = sourceUri, sourceName = displayName, sourceSize = sourceSize, sourceDateModified = sourceDateModified, profile = profile, targetHeight = targetHeight, status = status, progress = progress, estimatedOutputSize = estimatedOutputSize, createdAt = createdAt, updatedAt = updatedAt)

        /** 由压缩历史还原的已完成任务；没有的字段记 0。 */
        operator fun invoke(id: String, sourceUri: String, sourceName: String, originalSizeBytes: Long, durationMs: Long, profile: String, bitrate: Int, status: String, progress: Int, estimatedSizeBytes: Long, actualSizeBytes: Long, outputUri: String, errorMessage: String?, createdAt: Long, updatedAt: Long) =
            VideoCompressionTaskEntity(taskId = id, sourceUri = sourceUri, sourceName = sourceName, sourceSize = originalSizeBytes, sourceDateModified = 0L, profile = profile, targetHeight = 0, status = status, progress = progress, estimatedOutputSize = estimatedSizeBytes, actualOutputSize = actualSizeBytes, outputUri = outputUri, error = errorMessage.orEmpty(), createdAt = createdAt, updatedAt = updatedAt)
    }
}
