package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Output size, URI and error default to 0 and empty strings, never null.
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
)
