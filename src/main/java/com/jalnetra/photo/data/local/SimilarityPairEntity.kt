package com.jalnetra.photo.data.local

import androidx.room.Entity

/**
 * Generated equality is order-sensitive: swapping leftUri and rightUri gives an unequal instance.
 */
@Entity(tableName = "similarity_pair", primaryKeys = ["leftUri", "rightUri"])
data class SimilarityPairEntity(
    val leftUri: String,
    val rightUri: String,
    val confidence: Double,
    val pHashDistance: Int,
    val colorCorrelation: Double,
    val orbMatches: Int,
    val inlierRatio: Double,
    val overlapRatio: Double,
    val ssim: Double,
    val exactDuplicate: Boolean,
    val verifiedAt: Long
)
