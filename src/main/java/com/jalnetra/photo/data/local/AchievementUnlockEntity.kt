/*
 * Room entity for achievement unlock times, keyed by owner and code, so each owner holds at most
 * one row per code.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity

@Entity(tableName = "achievement_unlocks", primaryKeys = ["ownerUserId", "code"])
data class AchievementUnlockEntity(
    val ownerUserId: String,
    val code: String,
    val unlockedAt: Long
)
