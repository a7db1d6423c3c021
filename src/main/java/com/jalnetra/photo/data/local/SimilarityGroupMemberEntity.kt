/*
 * Room table row placing one media URI in a group. The composite key (groupId, mediaUri) lets a
 * URI appear in several groups but only once per group, along with its rank, quality score and
 * keep recommendation.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity

@Entity(tableName = "similarity_group_member", primaryKeys = ["groupId", "mediaUri"])
data class SimilarityGroupMemberEntity(
    val groupId: String,
    val mediaUri: String,
    val rank: Int,
    val qualityScore: Double,
    val recommendedKeep: Boolean,
    val recommendationReason: String
) {
    /**
     * The value passed as itemUri is stored in mediaUri.
     */
    companion object {
        /** 以 itemUri 记成员。 */
        operator fun invoke(groupId: String, itemUri: String, rank: Int, qualityScore: Double, recommendedKeep: Boolean, recommendationReason: String) =
            SimilarityGroupMemberEntity(groupId, itemUri, rank, qualityScore, recommendedKeep, recommendationReason)
    }
}
