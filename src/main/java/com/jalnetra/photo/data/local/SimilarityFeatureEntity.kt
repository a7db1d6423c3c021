package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * mediaUri is the primary key, so each media item has at most one row. Only error is nullable; it
 * defaults to null.
 */
@Entity(tableName = "similarity_feature")
data class SimilarityFeatureEntity(
    @PrimaryKey val mediaUri: String,
    val mediaSize: Long,
    val dateModified: Long,
    val algorithmVersion: Int,
    val sha256: String,
    val pHash: Long,
    val dHash: Long,
    val colorHistogram: String,
    val sharpness: Double,
    val exposure: Double,
    val qualityScore: Double,
    val width: Int,
    val height: Int,
    val dateTaken: Long,
    val isFavorite: Boolean,
    val status: String,
    val error: String? = null
)
