/*
 * Room entity that stores the computed similarity features for one media item: its SHA-256,
 * perceptual and difference hashes, colour histogram, sharpness, exposure and quality score. It
 * also stores the media size, modification date, algorithm version and processing status next to
 * those features. The companion invoke builds the same object from differently named arguments.
 */
package com.jalnetra.photo.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * mediaUri is the primary key, so the table holds at most one feature row per URI.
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
) {
    /**
     * The arguments are passed on in the same order, and errorMessage defaults to null like error.
     */
    companion object {
        /** 特征引擎的叫法：mediaDateModified、featureVersion、processingState、errorMessage。 */
        operator fun invoke(mediaUri: String, mediaSize: Long, mediaDateModified: Long, featureVersion: Int, sha256: String, pHash: Long, dHash: Long, colorHistogram: String, sharpness: Double, exposure: Double, qualityScore: Double, width: Int, height: Int, dateTaken: Long, isFavorite: Boolean, processingState: String, errorMessage: String? = null) =
            SimilarityFeatureEntity(mediaUri, mediaSize, mediaDateModified, featureVersion, sha256, pHash, dHash, colorHistogram, sharpness, exposure, qualityScore, width, height, dateTaken, isFavorite, processingState, errorMessage)
    }
}
