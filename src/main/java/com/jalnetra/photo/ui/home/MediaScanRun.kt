/*
 * Runs one foreground media scan for MediaViewModel: it waits out the debounce, loads the library
 * through the repository, publishes it, then starts capture-date recovery and both folder-tree
 * loads in the background. With full media access and mounted storage, it reconciles stored
 * records against the scanned URIs and may queue a similarity rebuild. It then compares the photo
 * set with the persisted similarity index state and cached features, publishes whether the index
 * is current, and asks SimilaritySchedulePolicy whether to keep, start or resume analysis. The
 * view model's loading flag, diagnostic scan id and superseded-scan counter are shared state that
 * this run sets and clears.
 */
package com.jalnetra.photo.ui.home

import android.app.Application
import android.os.Environment
import androidx.lifecycle.viewModelScope
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.local.SimilarityIndexStateEntity
import com.jalnetra.photo.data.similarity.FeatureCachePolicy
import com.jalnetra.photo.data.similarity.SimilarityIndexWorker
import com.jalnetra.photo.data.similarity.SimilaritySchedulePolicy
import com.jalnetra.photo.domain.MediaType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The body of [MediaViewModel.scan]: waits for the debounce, rescans the media library,
 * reconciles stored records and decides how the similarity analysis is scheduled.
 */
internal class MediaScanRun(
    private val debounceMs: Long,
    private val viewModel: MediaViewModel,
    private val reason: String,
) {
    suspend fun run() {
        // A zero or negative debounce skips the wait; a positive one is a suspension point where a
        // newer scan can cancel this one before any state changes.
        if (debounceMs > 0) delay(debounceMs)
        viewModel._loading.value = true
        val scanId = AppLogger.newActionId("scan")
        // The id is stored on the view model so other code can tag its work with this scan; the
        // finally block clears it only if no later scan has replaced it.
        viewModel.diagnosticScanId = scanId
        val startedAt = System.currentTimeMillis()
        // Captured before the new list is published so the success event can report the change,
        // e.g. 1,200 before and 1,250 after gives a delta of 50.
        val previousCount = viewModel._media.value.size
        AppLogger.event(
            category = "Scan", event = "media_scan", status = "start",
            actionId = scanId, fields = mapOf("reason" to reason, "previousMedia" to previousCount),
        )
        try {
            // The labelled block lets the similarity checks below exit early with return@scan and
            // still reach the finally block and the loading reset.
            run scan@{
                val list = viewModel.repo.scan(origin = "foreground:$reason", diagnosticId = scanId)
                val photoCount = list.count { it.type == MediaType.PHOTO }
                val videoCount = list.count { it.type == MediaType.VIDEO }
                // Publish the scanned list before the capture-date backfill starts.
                viewModel._media.value = list
                viewModel._scanCompleted.value = true
                // Read back from the flow after publishing, and passed to recoverCaptureDates
                // together with the scanned list.
                val publishedList = viewModel._media.value
                // Backfill capture dates in the background.
                viewModel.captureDateJob = viewModel.viewModelScope.launch {
                    viewModel.recoverCaptureDates(list, publishedList, scanId)
                }
                // The folder trees load in their own coroutines on viewModelScope, so they outlive
                // this run and do not delay reconciliation.
                viewModel.viewModelScope.launch { loadPhotoFolderTree() }
                viewModel.viewModelScope.launch { loadVideoFolderTree() }
                AppLogger.event(
                    category = "Scan",
                    event = "media_scan",
                    status = "success",
                    actionId = scanId,
                    fields = mapOf(
                        "reason" to reason,
                        "media" to list.size,
                        "photos" to photoCount,
                        "videos" to videoCount,
                        "delta" to (list.size - previousCount),
                        "durationMs" to System.currentTimeMillis() - startedAt,
                        "superseded" to viewModel.supersededScanCount,
                    ) + AppLogger.heapSnapshot(),
                )
                // Reset only after a successful scan is logged, so the next success reports the
                // number of scans cancelled since this one.
                viewModel.supersededScanCount = 0
                // Reconcile stored records against the scanned URIs.
                val scannedUris = list.mapTo(HashSet(list.size)) { it.uri.toString() }
                // Reconciliation runs only with full access and a mounted or read-only mounted
                // volume; otherwise media the scan could not see would be counted as missing
                // records.
                val storageState = Environment.getExternalStorageState()
                val mediaStoreMounted = storageState == Environment.MEDIA_MOUNTED ||
                    storageState == Environment.MEDIA_MOUNTED_READ_ONLY
                if (viewModel.fullMediaAccess && mediaStoreMounted) {
                    val result = withContext(Dispatchers.IO) {
                        viewModel.reconcileScanResult(scannedUris, scanId)
                    }
                    if (result.similarityInvalidated) {
                        // The reconciliation invalidated the similarity index, so queue a rebuild.
                        SimilarityIndexWorker.enqueue(viewModel.getApplication<Application>())
                    }
                    if (result.shouldLog) {
                        AppLogger.event(
                            category = "DataIntegrity",
                            event = if (result.confirmedRemoved > 0 || result.resolvedMissing > 0) "orphan_reconciled" else "orphan_records",
                            status = if (result.totalMissing == 0 && (result.confirmedRemoved > 0 || result.resolvedMissing > 0)) "recovered" else "warning",
                            actionId = scanId,
                            fields = mapOf(
                                "totalMissing" to result.totalMissing,
                                "newMissing" to result.newMissing,
                                "resolvedMissing" to result.resolvedMissing,
                                "confirmedRemoved" to result.confirmedRemoved,
                                "missingOrganizeRecords" to result.missingOrganizeRecords,
                                "missingFavorites" to result.missingFavorites,
                                "missingKeep" to result.missingKeep,
                                "missingDelete" to result.missingDelete,
                                "missingAlbum" to result.missingAlbum,
                                "oldestMissingHours" to result.oldestMissingHours,
                                "media" to list.size,
                                "scanComplete" to true,
                                "permissionComplete" to true,
                            ),
                        )
                    }
                }
                // Stored favorites are applied to photos not yet flagged, so the similarity
                // decisions below see every favorite without another query.
                val foregroundFavoriteUris = viewModel.favoriteDao.allUris().toHashSet()
                val photos = list.asSequence()
                    .filter { it.type == MediaType.PHOTO }
                    .map { item ->
                        if (!item.isFavorite && foregroundFavoriteUris.contains(item.uri.toString())) {
                            item.copy(isFavorite = true)
                        } else {
                            item
                        }
                    }
                    .toList()
                val totalPhotos = photos.size
                // When an analysis is already running, the run returns before reading index state,
                // so the similarity-current flag keeps its old value.
                if (SimilarityIndexWorker.isAnalysisRunning()) {
                    AppLogger.event(
                        "Similarity",
                        "foreground_cache_check",
                        "skipped",
                        fields = mapOf("reason" to "worker_running", "photos" to totalPhotos) + AppLogger.heapSnapshot(),
                    )
                    // Leave the running analysis alone.
                    return@scan
                }
                // At 20,000 photos or more, per-photo cache checks are replaced by a ready-feature
                // count, e.g. 25,000 photos with 24,000 ready gives 1,000 pending, clamped at zero
                // if the count exceeds the photos.
                val useLargeLibraryStats = totalPhotos >= 20_000
                val indexState = withContext(Dispatchers.IO) { viewModel.loadPersistedIndexState() }
                val status = indexState?.status
                val lastCompleted = indexState?.lastCompletedAt ?: 0L
                val featureCount = if (useLargeLibraryStats) {
                    withContext(Dispatchers.IO) { viewModel.loadReadyCount() }
                } else 0
                // Small libraries load every cached feature so each photo can be checked by
                // FeatureCachePolicy.needsRebuild against its own entry.
                val cached = if (useLargeLibraryStats) emptyMap() else
                    withContext(Dispatchers.IO) { viewModel.loadCachedFeatures() }
                val photoUris = if (useLargeLibraryStats) emptySet() else
                    photos.mapTo(HashSet(totalPhotos)) { it.uri.toString() }
                val pending = if (useLargeLibraryStats) {
                    (totalPhotos - featureCount).coerceAtLeast(0)
                } else {
                    // Count photos whose cached features need rebuilding.
                    photos.count { FeatureCachePolicy.needsRebuild(cached[it.uri.toString()], it) }
                }
                // Any past completion counts, so an index that finished once and later went stale
                // still counts as completed.
                val indexCompleted = status == "COMPLETE" ||
                    lastCompleted > 0
                val indexCurrent = if (useLargeLibraryStats) {
                    status == "COMPLETE" && pending == 0
                } else {
                    // Key equality also fails when the cache holds features for photos no longer
                    // scanned, so removed photos make the index stale even with zero pending.
                    status == "COMPLETE" &&
                        cached.keys == photoUris && pending == 0
                }
                AppLogger.event(
                    "Similarity",
                    "foreground_cache_check",
                    "success",
                    fields = mapOf(
                        "photos" to totalPhotos,
                        "largeLibrary" to useLargeLibraryStats,
                        "cachedFeatures" to if (useLargeLibraryStats) featureCount else cached.size,
                        "indexCurrent" to indexCurrent,
                        "pendingCount" to pending,
                    ) + AppLogger.heapSnapshot(),
                )
                // True once every photo's feature is cached and an index has completed
                // at least once (or the library is empty).
                viewModel._similarityIndexCurrent.value =
                    pending == 0 && (indexCompleted || totalPhotos == 0)
                // A current index needs no scheduling, so the policy decision below is skipped.
                if (indexCurrent) {
                    AppLogger.log("Similarity", "索引已是最新，跳过重复分析")
                    return@scan
                }
                // A first run means no completion time was recorded and the status is not
                // COMPLETE.
                val firstRun = lastCompleted == 0L &&
                    status != "COMPLETE"
                val workPresent = withContext(Dispatchers.IO) {
                    viewModel.isSimilarityWorkPresent()
                }
                // Only an app resume, with no analysis in progress, tries to restart a run left
                // paused while the app was in the background.
                if (reason == "app_resumed" &&
                    !SimilarityIndexWorker.isAnalysisRunning()
                ) {
                    if (SimilaritySchedulePolicy.isActivelyRunning(status)) {
                        // The resume result only decides whether a log line is written; the policy
                        // below still runs with the same status.
                        val resumed = SimilarityIndexWorker.resumePausedNow(viewModel.getApplication())
                        if (resumed) {
                            AppLogger.log("Similarity", "检测到后台中断，已从断点立即恢复")
                        }
                    }
                }
                val now = System.currentTimeMillis()
                // The running flag is read again here because the resume attempt above may have
                // started analysis.
                when (SimilaritySchedulePolicy.decide(
                    firstRun = firstRun,
                    totalPhotos = totalPhotos,
                    pendingCount = pending,
                    status = status,
                    message = indexState?.message,
                    lastCompletedAt = lastCompleted,
                    analysisRunning = SimilarityIndexWorker.isAnalysisRunning(),
                    scheduledWorkPresent = workPresent,
                    nowMs = now,
                )) {
                    SimilaritySchedulePolicy.Action.KEEP -> {
                        // Chooses the log text only: a live worker, or an actively running status
                        // with queued work, means progress is being kept, otherwise the first run
                        // is waiting or the stale index is left for the user.
                        val preservingRun = SimilarityIndexWorker.isAnalysisRunning() ||
                            (SimilaritySchedulePolicy.isActivelyRunning(status) && workPresent)
                        AppLogger.log(
                            "Similarity",
                            when {
                                preservingRun -> "分析任务正在运行，保留当前全流程进度"
                                firstRun -> "首次分析仍在排队"
                                else -> "索引已过期，等待用户立即更新 pending=$pending"
                            },
                        )
                    }
                    SimilaritySchedulePolicy.Action.ENQUEUE_NOW -> {
                        // An actively running status means an earlier run stopped partway, so it
                        // is queued with resume set and the stored state is left untouched.
                        if (SimilaritySchedulePolicy.isActivelyRunning(status)) {
                            // Continue the interrupted run from its checkpoint.
                            val app = viewModel.getApplication<Application>()
                            SimilarityIndexWorker.enqueueNow(
                                app,
                                resume = true,
                                photos = viewModel.currentPhotos(),
                            )
                            AppLogger.log("Similarity", "首次分析中断，已从断点继续")
                            return@scan
                        }
                        // Mark the index as queued, then start the analysis right away.
                        val app = viewModel.getApplication<Application>()
                        // The QUEUED state is written before enqueueing and keeps any earlier
                        // completion time, so it is already recorded before the worker is queued.
                        viewModel.similarityDao.updateState(
                            SimilarityIndexStateEntity(
                                status = "QUEUED",
                                processed = 0,
                                total = totalPhotos,
                                lastCompletedAt = indexState?.lastCompletedAt ?: 0L,
                                message = "立即分析已启动",
                            ),
                        )
                        SimilarityIndexWorker.enqueueNow(
                            app,
                            photos = viewModel.currentPhotos(),
                        )
                        AppLogger.log("Similarity", "首次安装，已立即开始分析")
                        return@scan
                    }
                    // No work is enqueued for this action here; the stale index is only logged.
                    SimilaritySchedulePolicy.Action.ENQUEUE_CHARGING -> {
                        AppLogger.log("Similarity", "索引已过期，等待用户立即更新")
                    }
                }
            }
        } catch (e: CancellationException) {
            // A cancelled scan, for example one replaced by a newer scan, is counted rather than
            // logged as a failure; it is not rethrown, so the loading reset below still runs.
            viewModel.supersededScanCount++
        } catch (e: Exception) {
            // Any other exception ends this scan with a failure event carrying its class name and
            // message.
            AppLogger.event(
                category = "Scan",
                event = "media_scan",
                status = "failure",
                actionId = scanId,
                fields = mapOf(
                    "reason" to reason,
                    "durationMs" to System.currentTimeMillis() - startedAt,
                    "error" to e.javaClass.simpleName,
                    "message" to e.message,
                ),
            )
        } finally {
            // A newer scan may already have set its own id, and that id must not be cleared here.
            if (viewModel.diagnosticScanId == scanId) viewModel.diagnosticScanId = null
        }
        // Reached after success, an early return@scan or a caught exception, so the loading flag
        // does not stay set.
        viewModel._loading.value = false
    }
}
