package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert.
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
) {
    companion object {
        /** 压缩完成时的叫法：sourceName 记源 Uri，finalSize 为输出大小。 */
        operator fun invoke(sourceName: String, originalSize: Long, finalSize: Long, profile: String, finishedAt: Long, taskId: String = "", outputUri: String = "") =
            CompressionHistoryEntity(mediaUri = sourceName, originalSize = originalSize, compressedSize = finalSize, profile = profile, createdAt = finishedAt, taskId = taskId, outputUri = outputUri)
    }
}
