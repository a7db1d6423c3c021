/*
 * Carries the counts from one reference reconciliation: pending and newly missing URIs, resolved
 * and purged ones, pending organize records by status, oldest pending age in hours, and two flags.
 */
package com.jalnetra.photo.data.local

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
) {
    /**
     * invoke maps reconcile-stage names onto fields by position, so changing either parameter
     * order shifts values; for example, cleanupMediaUris fills confirmedRemoved and changed fills
     * shouldLog.
     */
    companion object {
        /** 对账流程的叫法。 */
        operator fun invoke(pendingCount: Int, newlyMissingCount: Int, matchedAgainCount: Int, cleanupMediaUris: Int, pendingOrganizeActionCount: Int, pendingFavoriteCount: Int, pendingKeepCount: Int, pendingDeleteCount: Int, pendingAlbumCount: Int, oldestMissingAgeHours: Long, removedSimilarityUris: Boolean, changed: Boolean) =
            MediaReferenceReconcileResult(pendingCount, newlyMissingCount, matchedAgainCount, cleanupMediaUris, pendingOrganizeActionCount, pendingFavoriteCount, pendingKeepCount, pendingDeleteCount, pendingAlbumCount, oldestMissingAgeHours, removedSimilarityUris, changed)
    }
}
