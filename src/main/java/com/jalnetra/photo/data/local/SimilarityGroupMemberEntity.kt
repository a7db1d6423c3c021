package com.jalnetra.photo.data.local

/**
 * Generated equality compares every field, so a rank or recommendation change makes members
 * unequal.
 */
data class SimilarityGroupMemberEntity(
    val groupId: String,
    val mediaUri: String,
    val rank: Int,
    val qualityScore: Double,
    val recommendedKeep: Boolean,
    val recommendationReason: String
)
