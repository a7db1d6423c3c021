/*
 * Room table row holding only an ordered URI pair, which is also its key, so each pair is stored
 * once.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity

@Entity(tableName = "similarity_rejection", primaryKeys = ["leftUri", "rightUri"])
data class SimilarityRejectionEntity(
    val leftUri: String,
    val rightUri: String
)
