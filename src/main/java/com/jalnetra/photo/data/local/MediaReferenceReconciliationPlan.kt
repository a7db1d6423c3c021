package com.jalnetra.photo.data.local

/**
 * Only data describing a reconciliation pass; it performs no database writes itself.
 */
data class MediaReferenceReconciliationPlan(
    val statesToUpsert: List<MissingMediaReferenceEntity>,
    val markerUrisToDelete: Set<String>,
    val newMissingUris: Set<String>,
    val resolvedMissingUris: Set<String>,
    val cleanupUris: Set<String>,
    val pendingUris: Set<String>
)
