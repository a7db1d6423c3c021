package com.jalnetra.photo.data.local

/**
 * Generated equality compares all six fields, so differing updatedAt values make otherwise
 * identical groups unequal.
 */
data class SimilarityGroupEntity(
    val groupId: String,
    val centerUri: String,
    val confidence: Double,
    val reclaimableBytes: Long,
    val memberCount: Int,
    val updatedAt: Long
)
