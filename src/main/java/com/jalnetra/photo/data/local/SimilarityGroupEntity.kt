/*
 * Room table row for one group of similar media, keyed by groupId, storing its center URI,
 * confidence, reclaimable byte count, member count and a timestamp.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "similarity_group")
data class SimilarityGroupEntity(
    @PrimaryKey val groupId: String,
    val centerUri: String,
    val confidence: Double,
    val reclaimableBytes: Long,
    val memberCount: Int,
    val updatedAt: Long
) {
    /**
     * The invoke overload lets callers pass computedAt by name, and that value is stored in
     * updatedAt.
     */
    companion object {
        /** 以 computedAt 记分组时间。 */
        operator fun invoke(groupId: String, centerUri: String, confidence: Double, reclaimableBytes: Long, memberCount: Int, computedAt: Long) =
            SimilarityGroupEntity(groupId, centerUri, confidence, reclaimableBytes, memberCount, computedAt)
    }
}
