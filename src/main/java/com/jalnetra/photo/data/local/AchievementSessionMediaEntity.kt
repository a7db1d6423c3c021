/*
 * Per-session flags for one media uri; the composite key allows one row per session and uri.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.Index

@Entity(tableName = "achievement_session_media", primaryKeys = ["sessionId", "mediaUri"])
data class AchievementSessionMediaEntity(val sessionId: String, val mediaUri: String, val organized: Boolean, val archived: Boolean)
