/*
 * A media record keyed by uri; saving the same uri again through the DAO's replacing insert
 * overwrites its key, signature and byte count.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "achievement_media")
data class AchievementMedia(
    @PrimaryKey val mediaUri: String,
    val mediaKey: String,
    val signature: String,
    val bytes: Long,
) {
    companion object {
        /** 按 uri 登记一条媒体。 */
        operator fun invoke(uri: String, mediaKey: String, signature: String, bytes: Long) =
            AchievementMedia(mediaUri = uri, mediaKey = mediaKey, signature = signature, bytes = bytes)
    }
}
