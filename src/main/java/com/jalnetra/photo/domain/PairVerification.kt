package com.jalnetra.photo.domain

/** 两张照片的配对验证结果。 */
data class PairVerification(
    val leftUri: String,
    val rightUri: String,
    val confidence: Double,
    val pHashDistance: Int,
    val colorCorrelation: Double,
    val orbMatches: Int,
    val inlierRatio: Double,
    val overlapRatio: Double,
    val ssim: Double,
    /** 是否为完全相同的媒体。 */
    val exactDuplicate: Boolean,
)
