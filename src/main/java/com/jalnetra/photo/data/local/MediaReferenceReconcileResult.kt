package com.jalnetra.photo.data.local

/**
 * Value holder of counts from one reconciliation pass; it has no behaviour of its own.
 */
data class MediaReferenceReconcileResult(
    val totalMissing: Int,
    val newMissing: Int,
    val resolvedMissing: Int,
    val confirmedRemoved: Int,
    val missingOrganizeRecords: Int,
    val missingFavorites: Int,
    val missingKeep: Int,
    val missingDelete: Int,
    val missingAlbum: Int,
    val oldestMissingHours: Long,
    val similarityInvalidated: Boolean,
    val shouldLog: Boolean
)
