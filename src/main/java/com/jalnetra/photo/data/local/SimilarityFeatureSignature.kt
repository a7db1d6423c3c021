/*
 * Carries the entity's size, modification date, algorithm version and status, but no hash or
 * histogram values.
 */
package com.jalnetra.photo.data.local

data class SimilarityFeatureSignature(
    val mediaUri: String,
    val mediaSize: Long,
    val dateModified: Long,
    val algorithmVersion: Int,
    val isFavorite: Boolean,
    val status: String,
    val width: Int,
    val height: Int,
    val dateTaken: Long
)
