package com.jalnetra.photo.data.remote

/** One local session's achievement counts, as sent to the server. */
data class RemoteAchievementSession(
    val sessionId: String,
    val kind: String,
    val startedAt: Long,
    val endedAt: Long,
    val organizedCount: Int,
    val archivedCount: Int,
    val deletedCount: Int,
    val compressedCount: Int,
    val releasedBytes: Long,
)
