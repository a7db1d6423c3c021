package com.jalnetra.photo.data.local

import androidx.room.Entity

/**
 * Generated equality compares every field, so a rank or recommendation change makes members
 * unequal.
 */
@Entity(tableName = "similarity_group_member", primaryKeys = ["groupId", "mediaUri"])
data class SimilarityGroupMemberEntity(
    val groupId: String,
    val mediaUri: String,
    val rank: Int,
    val qualityScore: Double,
    val recommendedKeep: Boolean,
    val recommendationReason: String
)
