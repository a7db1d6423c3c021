package com.jalnetra.photo.data.local

internal const val MEDIA_REFERENCE_CONFIRMATION_SCANS = 2

/**
 * 24 hours = 86,400,000 ms.
 */
internal const val MEDIA_REFERENCE_CONFIRMATION_DELAY_MS = 24L * 60 * 60 * 1000

/**
 * 6 hours = 21,600,000 ms.
 */
internal const val MEDIA_REFERENCE_SCAN_INTERVAL_MS = 6L * 60 * 60 * 1000

/**
 * Computes upserts and deletions without touching the database. A URI is confirmed removed only
 * after enough counted scans and enough elapsed time.
 */
internal fun planMediaReferenceReconciliation(
    referencedUris: Set<String>,
    activeMediaUris: Set<String>,
    existingStates: List<MissingMediaReferenceEntity>,
    now: Long,
    confirmationDelayMs: Long = MEDIA_REFERENCE_CONFIRMATION_DELAY_MS,
    minimumScanIntervalMs: Long = MEDIA_REFERENCE_SCAN_INTERVAL_MS,
    confirmationScans: Int = MEDIA_REFERENCE_CONFIRMATION_SCANS
): MediaReferenceReconciliationPlan {
    val statesByUri = existingStates.associateBy { state -> state.mediaUri }
    val missingUris = referencedUris.filterTo(linkedSetOf()) { uri -> uri !in activeMediaUris }
    val newMissingUris = missingUris.filterTo(linkedSetOf()) { uri -> uri !in statesByUri }
    val updatedStates = missingUris.map { uri ->
        val existingState = statesByUri[uri]
        if (existingState == null) {
            // The first sighting counts as one scan, so with the defaults confirmation comes no
            // sooner than 24 hours later.
            MissingMediaReferenceEntity(
                mediaUri = uri,
                missingSince = now,
                missingScanCount = 1,
                lastCheckedAt = now
            )
        } else {
            // Rescans closer than the interval don't count: first seen at hour 0, a rescan at hour
            // 3 keeps count 1, and hour 6 makes it 2.
            val checkedThisRound = now - existingState.lastCheckedAt >= minimumScanIntervalMs
            existingState.copy(
                missingScanCount = if (checkedThisRound) {
                    existingState.missingScanCount + 1
                } else {
                    existingState.missingScanCount
                },
                lastCheckedAt = if (checkedThisRound) now else existingState.lastCheckedAt
            )
        }
    }
    val confirmedRemovedUris = updatedStates
        .asSequence()
        .filter { state ->
            state.missingScanCount >= confirmationScans &&
                now - state.missingSince >= confirmationDelayMs
        }
        .mapTo(linkedSetOf()) { state -> state.mediaUri }
    // Tracked URIs that are no longer missing, whether they reappeared or are no longer
    // referenced.
    val resolvedUris = statesByUri.keys.filterTo(linkedSetOf()) { uri ->
        uri !in missingUris
    }
    val pendingMissingUris = missingUris.filterTo(linkedSetOf()) { uri ->
        uri !in confirmedRemovedUris
    }
    // Confirmed URIs appear in both stateUpserts and stateDeletions, so deletions must run after
    // upserts to leave no row.
    return MediaReferenceReconciliationPlan(
        stateUpserts = updatedStates,
        stateDeletions = resolvedUris + confirmedRemovedUris,
        newMissingUris = newMissingUris,
        resolvedUris = resolvedUris,
        confirmedRemovedUris = confirmedRemovedUris,
        pendingMissingUris = pendingMissingUris
    )
}

private const val SQLITE_BIND_CHUNK_SIZE = 400

private const val MISSING_SOURCE_ERROR = "源文件已不存在"

private const val SIMILARITY_REBUILD_MESSAGE = "等待充电时分析"
