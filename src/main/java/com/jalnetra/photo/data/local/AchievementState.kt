/*
 * Room entity for the achievement_state table; the id defaults to 1, so rows built without an id
 * share one primary key.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "achievement_state")
data class AchievementState(
    @PrimaryKey val id: Int = 1,
    val namespace: String,
    val startedAt: Long
)
