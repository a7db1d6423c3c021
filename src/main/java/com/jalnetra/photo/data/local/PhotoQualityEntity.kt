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
) {
    companion object {
        /** 质量检查的叫法。 */
        operator fun invoke(uri: String, signature: String, qualityCheckVersion: Int, qualityLabel: String, qualityReason: String, decision: String, testedAt: Long, qualityConfidence: Double) =
            PhotoQualityEntity(uri, signature, qualityCheckVersion, qualityLabel, qualityReason, decision, testedAt, qualityConfidence)
    }
}
