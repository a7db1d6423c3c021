/*
 * Finds media URIs that app tables still reference but the active media set no longer contains,
 * and purges their records once the absence is confirmed. planMediaReferenceReconciliation is a
 * pure step that turns the referenced set, the active set and the stored missing markers into a
 * plan. reconcile gathers references inside one Room transaction, upserts markers, deletes rows
 * for confirmed URIs, drops similarity data and requeues the index, removes settled markers, and
 * returns counts. Diagnostic rows are built inside the transaction but logged only after it
 * commits.
 */
package com.jalnetra.photo.data.local

import androidx.room.withTransaction
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.SqliteChunks

/**
 * Both this scan count and the 24-hour delay must be met before a missing URI is treated as
 * removed.
 */
internal const val MEDIA_REFERENCE_CONFIRMATION_SCANS = 2

internal const val MEDIA_REFERENCE_CONFIRMATION_DELAY_MS = 24L * 60 * 60 * 1000

/**
 * A marker's scan count rises at most once per six hours, so rapid rescans cannot reach the
 * confirmation count early.
 */
internal const val MEDIA_REFERENCE_SCAN_INTERVAL_MS = 6L * 60 * 60 * 1000

/**
 * Example with the defaults: a URI first seen missing at hour 0 gets count 1. A scan at hour 7
 * raises it to 2, but 7 is under 24 hours, so it stays pending. A scan at hour 9 keeps count 2,
 * since only 2 hours passed since the last counted check. At hour 25 the count becomes 3 and 25 is
 * at least 24, so the URI is confirmed for cleanup.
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
    // Linked sets keep the order of referencedUris, which later decides which URIs the diagnostic
    // fingerprints sample.
    val missingUris = referencedUris.filterTo(linkedSetOf()) { uri -> uri !in activeMediaUris }
    val newMissingUris = missingUris.filterTo(linkedSetOf()) { uri -> uri !in statesByUri }
    // Only currently missing URIs get a state; markers for URIs that are back or no longer
    // referenced are not carried forward.
    val updatedStates = missingUris.map { uri ->
        val existingState = statesByUri[uri]
        if (existingState == null) {
            MissingMediaReferenceEntity(
                mediaUri = uri,
                missingSince = now,
                missingScanCount = 1,
                lastCheckedAt = now
            )
        } else {
            // lastCheckedAt advances only on counted scans, so the interval is measured from the
            // last counted scan, not from the last call.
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
    // Resolved covers markers whose URI reappeared and also markers whose URI no table references
    // any more.
    val resolvedUris = statesByUri.keys.filterTo(linkedSetOf()) { uri ->
        uri !in missingUris
    }
    val pendingMissingUris = missingUris.filterTo(linkedSetOf()) { uri ->
        uri !in confirmedRemovedUris
    }
    // Confirmed URIs appear in both statesToUpsert and markerUrisToDelete; reconcile upserts first
    // and deletes later.
    return MediaReferenceReconciliationPlan(
        statesToUpsert = updatedStates,
        markerUrisToDelete = resolvedUris + confirmedRemovedUris,
        newMissingUris = newMissingUris,
        resolvedMissingUris = resolvedUris,
        cleanupUris = confirmedRemovedUris,
        pendingUris = pendingMissingUris
    )
}

private const val SQLITE_BIND_CHUNK_SIZE = 400

private const val MISSING_SOURCE_ERROR = "源文件已不存在"

private const val SIMILARITY_REBUILD_MESSAGE = "等待充电时分析"

class MediaReferenceReconciler(private val database: AppDatabase) {
    suspend fun reconcile(
        activeMediaUris: Set<String>,
        now: Long = System.currentTimeMillis(),
        diagnosticId: String? = null,
        scanId: String? = null,
    ): MediaReferenceReconcileResult {
        // scanId becomes the diagnostic id only when diagnosticId is null; with both null, no
        // snapshot is built or logged.
        val diagnosticId = diagnosticId ?: scanId
        // Rows are held outside the transaction so logging happens after commit, and a logging
        // failure cannot undo the changes.
        var diagnosticRows: List<Pair<String, Map<String, Any?>>>? = null
        // The reference snapshot, marker updates and deletions commit or roll back together.
        val result = database.withTransaction {
            val organizeRecords = database.organizeDao().allRecordsSnapshot()
            val organizeUris = organizeRecords.mapTo(linkedSetOf()) { it.mediaUri }
            val favoriteUris = database.favoriteDao().allUris().toSet()
            val tagUris = database.mediaTagDao().allUris().toSet()
            val noteUris = database.mediaNoteDao().allUris().toSet()
            val similarityUris = database.similarityDao().featureUris().toSet()
            val compressionHistoryUris = database.compressionDao().availableHistorySourceUris().toSet()
            val compressionTaskUris = database.compressionDao().activeTaskSourceUris().toSet()
            // A URI referenced by several tables appears once, so each missing URI gets a single
            // marker.
            val referencedUris = linkedSetOf<String>().apply {
                addAll(organizeUris); addAll(favoriteUris); addAll(tagUris); addAll(noteUris)
                addAll(similarityUris); addAll(compressionHistoryUris); addAll(compressionTaskUris)
            }
            val missingDao = database.missingMediaReferenceDao()
            val previousStates = missingDao.all()
            val plan = planMediaReferenceReconciliation(referencedUris, activeMediaUris, previousStates, now)
            // Any exception while building rows yields null instead of failing the reconcile.
            if (diagnosticId != null) diagnosticRows = MediaReferenceDiagnostics.safely {
                val sources = listOf("organize" to organizeUris, "favorite" to favoriteUris, "tag" to tagUris, "note" to noteUris, "similarity" to similarityUris, "compressionHistory" to compressionHistoryUris, "compressionTask" to compressionTaskUris)
                // Unlike resolvedMissing, this counts only markers whose URI is active again; the
                // next line counts markers dropped because nothing references them.
                val markerMatchedAgainCount = previousStates.count { it.mediaUri in activeMediaUris }
                val unreferencedMarkerCount = previousStates.count { it.mediaUri !in activeMediaUris && it.mediaUri !in referencedUris }
                listOf("summary" to mapOf(
                    "checkedAtMs" to now,
                    "activeCount" to activeMediaUris.size,
                    "uniqueReferenceCount" to referencedUris.size,
                    "previousMarkerCount" to previousStates.size,
                    "absentCount" to plan.statesToUpsert.size,
                    "pendingCount" to plan.pendingUris.size,
                    "addedCount" to plan.newMissingUris.size,
                    "matchedAgainCount" to markerMatchedAgainCount,
                    "unreferencedMarkerCount" to unreferencedMarkerCount,
                    "cleanupCount" to plan.cleanupUris.size,
                    "sampleScope" to "process",
                    "pendingSample" to MediaReferenceDiagnostics.fingerprints(plan.pendingUris),
                    "addedSample" to MediaReferenceDiagnostics.fingerprints(plan.newMissingUris),
                )) + sources.map { (source, uris) ->
                    source to MediaReferenceDiagnostics.sourceCounts(uris, activeMediaUris, plan.pendingUris, plan.newMissingUris, plan.cleanupUris)
                }
            }
            // Chunks of 400 keep each statement's bound parameters within SQLite's limit.
            plan.statesToUpsert.chunked(400).forEach { missingDao.upsert(it) }
            // Only confirmed URIs that had similarity features trigger the similarity purge and
            // the index requeue.
            val cleanupSimilarityUris = plan.cleanupUris.intersect(similarityUris)
            if (plan.cleanupUris.isNotEmpty()) {
                // Organize, favorite, tag and note rows are deleted, while compression history is
                // marked unavailable and active tasks are failed with the missing-source message
                // and timestamp.
                plan.cleanupUris.chunked(400).forEach { chunk ->
                    database.organizeDao().deleteByUris(chunk); database.favoriteDao().removeByUris(chunk); database.mediaTagDao().deleteForUris(chunk); database.mediaNoteDao().deleteForUris(chunk); database.compressionDao().markHistorySourcesUnavailable(chunk); database.compressionDao().failTasksWithMissingSources(chunk, "源文件已不存在", now)
                }
            }
            if (cleanupSimilarityUris.isNotEmpty()) {
                val groupIds = linkedSetOf<String>()
                // Within each chunk, group ids are read before pairs, exclusions and features are
                // deleted.
                SqliteChunks.doubleBind(cleanupSimilarityUris.toList()).forEach { chunk ->
                    groupIds += database.similarityDao().groupIdsContaining(chunk)
                    groupIds += database.similarityDao().groupIdsCenteredOn(chunk)
                    database.similarityDao().deletePairsInvolving(chunk)
                    database.similarityDao().deleteExclusionsInvolving(chunk)
                    database.similarityDao().deleteFeatures(chunk)
                }
                // Groups are deleted only after every chunk, so the id set covers groups touching
                // any removed URI; members go before their groups.
                groupIds.chunked(400).forEach { chunk ->
                    database.similarityDao().deleteMembersForGroups(chunk)
                    database.similarityDao().deleteGroups(chunk)
                }
                // Similarity data was removed, so queue the index for a fresh analysis run.
                val previousState = database.similarityDao().currentState()
                // A null previous state leaves total and lastCompletedAt at 0. processed is always
                // reset to 0.
                database.similarityDao().updateState(
                    SimilarityIndexStateEntity(
                        total = previousState?.total ?: 0,
                        status = "QUEUED",
                        processed = 0,
                        lastCompletedAt = previousState?.lastCompletedAt ?: 0L,
                        message = "等待充电时分析",
                    ),
                )
            }
            // Removes resolved markers and the confirmed ones just upserted; pending markers stay
            // for the next scan.
            plan.markerUrisToDelete.chunked(400).forEach { missingDao.deleteByUris(it) }
            val pendingOrganizeRecords = organizeRecords.filter { it.mediaUri in plan.pendingUris }
            // Confirmed URIs are excluded, so the age reflects only URIs still awaiting
            // confirmation.
            val oldestMissingSince = plan.statesToUpsert.asSequence()
                .filter { it.mediaUri in plan.pendingUris }
                .minOfOrNull { it.missingSince }
            // Ages are whole hours: a pending marker first seen 5,400,000 ms ago gives 1. A
            // missingSince later than now clamps to 0, and no pending markers also give 0.
            MediaReferenceReconcileResult(
                totalMissing = plan.pendingUris.size,
                newMissing = plan.newMissingUris.size,
                resolvedMissing = plan.resolvedMissingUris.size,
                confirmedRemoved = plan.cleanupUris.size,
                missingOrganizeRecords = pendingOrganizeRecords.size,
                missingFavorites = favoriteUris.count { it in plan.pendingUris },
                missingKeep = pendingOrganizeRecords.count { it.status == "KEEP" },
                missingDelete = pendingOrganizeRecords.count { it.status == "DELETE" },
                missingAlbum = pendingOrganizeRecords.count { it.status == "ALBUM" },
                oldestMissingHours = oldestMissingSince?.let { (now - it).coerceAtLeast(0L) / 3_600_000L } ?: 0L,
                similarityInvalidated = cleanupSimilarityUris.isNotEmpty(),
                shouldLog = plan.newMissingUris.isNotEmpty() || plan.resolvedMissingUris.isNotEmpty() || plan.cleanupUris.isNotEmpty(),
            )
        }
        // Each logged row gets a source key, either "summary" or a table name, and logging errors
        // are swallowed.
        if (diagnosticId != null) MediaReferenceDiagnostics.safely {
            diagnosticRows?.forEach { (source, values) ->
                AppLogger.event("DataIntegrity", "reference_snapshot", "success", diagnosticId, values + ("source" to source))
            }
        }
        return result
    }
}
