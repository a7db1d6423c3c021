package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 动态照识别缓存。 */
@Entity(tableName = "media_motion_cache")
data class MotionCacheEntity(
    @PrimaryKey
    val mediaUri: String,
    val signature: String,
    val motion: Boolean?,
    val checkedAt: Long
)
