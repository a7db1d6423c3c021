package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * sourceAvailable is cleared by markHistorySourcesUnavailable, and retryTask checks it.
 */
@Entity(tableName = "compression_history")
data class CompressionHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val mediaUri: String,
    val originalSize: Long,
    val compressedSize: Long,
    val profile: String,
    val createdAt: Long,
    val taskId: String = "",
    val outputUri: String = "",
    val sourceAvailable: Boolean = true,
)
