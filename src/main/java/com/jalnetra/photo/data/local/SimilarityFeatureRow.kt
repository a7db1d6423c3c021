/*
 * Carries a subset of the entity's columns: hashes, histogram, sharpness, quality, size and
 * dimensions, without exposure, status or error.
 */
package com.jalnetra.photo.data.local

data class SimilarityFeatureRow(
    val mediaUri: String,
    val mediaSize: Long,
    val sha256: String,
    val pHash: Long,
    val dHash: Long,
    val colorHistogram: String,
    val sharpness: Double,
    val qualityScore: Double,
    val width: Int,
    val height: Int,
    val dateTaken: Long,
    val isFavorite: Boolean
)
