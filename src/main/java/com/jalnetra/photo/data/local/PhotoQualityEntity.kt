package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 照片质量分析结果。
 */
@Entity(tableName = "photo_quality")
data class PhotoQualityEntity(
    @PrimaryKey val mediaUri: String,
    val signature: String,
    val version: Int,
    val category: String,
    val reason: String,
    val decision: String,
    val checkedAt: Long,
    val confidence: Double = 0.0
)
