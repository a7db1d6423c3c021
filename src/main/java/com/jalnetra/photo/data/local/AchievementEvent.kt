/*
 * One row of the achievement log, keyed by eventId, with a companion factory that maps the
 * caller's field names onto these columns; chainId defaults to empty.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite indices match the DAO's lookups: mediaKey with createdAt for the latest time per
 * key, and kind with mediaUri for OUTPUT searches.
 */
@Entity(
    tableName = "achievement_event",
    indices = [Index("mediaKey", "createdAt"), Index("kind", "mediaUri"), Index("createdAt")],
)
data class AchievementEvent(
    @PrimaryKey val eventId: String,
    val mediaKey: String,
    val mediaUri: String,
    val kind: String,
    val status: String,
    val bytes: Long,
    val createdAt: Long,
    val chainId: String = "",
) {
    companion object {
        /** 成就仓库按业务字段名记一条流水。 */
        operator fun invoke(id: String, mediaKey: String, uri: String, action: String, organizeStatus: String, savedBytes: Long, occurredAt: Long, remoteId: String = "") =
            AchievementEvent(eventId = id, mediaKey = mediaKey, mediaUri = uri, kind = action, status = organizeStatus, bytes = savedBytes, createdAt = occurredAt, chainId = remoteId)
    }
}
