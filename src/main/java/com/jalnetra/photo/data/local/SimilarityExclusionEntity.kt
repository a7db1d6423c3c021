/*
 * Records a pair of media URIs, keyed by both together, with its creation time.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity

@Entity(tableName = "similarity_exclusion", primaryKeys = ["leftUri", "rightUri"])
data class SimilarityExclusionEntity(
    val leftUri: String,
    val rightUri: String,
    val createdAt: Long,
)
