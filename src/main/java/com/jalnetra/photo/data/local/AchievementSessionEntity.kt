/*
 * A session row with per-kind counters and a status string; the companion holds the kind and
 * status values that the DAO queries spell out literally.
 */
package com.jalnetra.photo.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "achievement_sessions", indices = [Index("ownerUserId"), Index("status"), Index("endedAt")])
data class AchievementSessionEntity(@PrimaryKey val sessionId: String, @ColumnInfo(name = "ownerUserId") val ownerUserId: String?, val kind: String, val startedAt: Long, val endedAt: Long?, val organizedCount: Int = 0, val archivedCount: Int = 0, val deletedCount: Int = 0, val compressedCount: Int = 0, val releasedBytes: Long = 0, @ColumnInfo(name = "status") val status: String, val createdAt: Long, val updatedAt: Long) {
    /**
     * True when any counter is above zero or releasedBytes is non-zero, so a negative byte total
     * still counts as activity.
     */
    val hasActivity get() = organizedCount > 0 || archivedCount > 0 || deletedCount > 0 || compressedCount > 0 || releasedBytes != 0L
    companion object { const val KIND_BASELINE = "BASELINE"; const val KIND_SESSION = "SESSION"; const val STATUS_OPEN = "OPEN"; const val STATUS_PENDING = "PENDING"; const val STATUS_SYNCED = "SYNCED" }
}
