/*
 * Room table row for one checked pair of images, keyed by the ordered pair (leftUri, rightUri), so
 * (a, b) and (b, a) are separate rows. It stores a confidence plus pHash distance, color
 * correlation, ORB match count, inlier and overlap ratios, SSIM and an exact-duplicate flag.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity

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
) {
    /**
     * The value passed as updatedAt is stored in verifiedAt.
     */
    companion object {
        /** 以 updatedAt 记校验时间。 */
        operator fun invoke(leftUri: String, rightUri: String, confidence: Double, pHashDistance: Int, colorCorrelation: Double, orbMatches: Int, inlierRatio: Double, overlapRatio: Double, ssim: Double, exactDuplicate: Boolean, updatedAt: Long) =
            SimilarityPairEntity(leftUri, rightUri, confidence, pHashDistance, colorCorrelation, orbMatches, inlierRatio, overlapRatio, ssim, exactDuplicate, updatedAt)
    }
}
