package com.jalnetra.photo.data.local

/**
 * 照片质量分析结果。
 */
data class PhotoQualityEntity(
    val mediaUri: String,
    val signature: String,
    val version: Int,
    val category: String,
    val reason: String,
    val decision: String,
    val checkedAt: Long,
    val confidence: Double = 0.0
)
