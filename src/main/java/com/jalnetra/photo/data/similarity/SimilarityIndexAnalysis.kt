/*
 * Runs one similarity analysis: photo features are built or refreshed, candidate pairs are
 * streamed into a persistent queue, queued pairs are verified page by page, and groups are rebuilt
 * from all stored pairs. execute serializes runs through SimilarityTaskGate. It sets the shared
 * running flags and wake lock, and maps yields, OutOfMemoryError and other failures to worker
 * results. Every stage reports through publishIndexState, which keeps the last state written. That
 * saved state lets a yield or failure rewrite the same phase. Resuming relies on stored data:
 * feature rows, the candidate queue cursor and its input fingerprint, and the keyset cursor used
 * while verifying.
 */
package com.jalnetra.photo.data.similarity

import androidx.work.ListenableWorker
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.MediaRepository
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.SimilarityDao
import com.jalnetra.photo.data.local.SimilarityFeatureEntity
import com.jalnetra.photo.data.local.SimilarityIndexStateEntity
import com.jalnetra.photo.data.local.SimilarityRejectionEntity
import com.jalnetra.photo.data.remote.DeviceRegistrationManager
import com.jalnetra.photo.domain.CandidatePair
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.PairVerification
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 一轮相似度分析：特征 → 候选 → 逐对验证 → 建群，并发布索引状态。
 * 由 [SimilarityIndexWorker] 与 [SimilarityIndexRunner] 通过 [execute] 启动。
 */
class SimilarityIndexAnalysis internal constructor(val session: SimilarityAnalysisSession) {

    /**
     * Timings for each stage, reported at the end of the run through emitPerformance.
     */
    internal val performance = SimilarityPerformance()
    internal val diagnostics = Diagnostics()

    /** The last state written, so a yield can mark the same phase as paused. */
    @Volatile private var lastPublished: SimilarityIndexStateEntity? = null
    /**
     * Starts at -1, a count that processed never takes, so the first unforced
     * publishVerifyProgress always writes.
     */
    @Volatile private var lastVerifyPublished = -1

    /** 本轮输入：数据库、上次完成时间，以及候选阶段是否沿用已完成的队列。 */
    data class AnalysisInput(
        val database: AppDatabase,
        val previousCompletedAt: Long,
        val preserveCandidateStage: Boolean,
    )

    /** 按内存与重试次数定下的并发度。 */
    data class FeatureStageSnapshot(
        val featureConcurrency: Int,
        val verifyConcurrency: Int,
    )

    /** 一对照片的验证结论；null 表示判定不相似。 */
    data class VerifyDecision(val verification: PairVerification?)

    /** Progress lines for the log, at most one per stage every 1,000 items or 30 s. */
    internal inner class Diagnostics {
        private var stage: String? = null
        private var loggedAt = 0L
        private var loggedProcessed = 0

        fun progress(stage: String, processed: Int, total: Int) {
            val now = System.currentTimeMillis()
            // Skips the line only when the stage is unchanged, the stage is not finished, and both
            // the item threshold and the time threshold are unmet. For example, after logging at
            // 600, reaching 1,500 within 30 s is skipped. A stage change or processed reaching
            // total always logs.
            if (stage == this.stage && processed < total &&
                processed - loggedProcessed < SimilarityIndexWorker.DIAGNOSTIC_PROGRESS_ITEMS &&
                now - loggedAt < SimilarityIndexWorker.DIAGNOSTIC_PROGRESS_INTERVAL_MS
            ) return
            // The checkpoint moves only when a line is actually logged, so the thresholds are
            // measured from the last logged line.
            this.stage = stage; loggedAt = now; loggedProcessed = processed
            AppLogger.event("Similarity", "progress", stage, operationId = session.id.toString(),
                fields = mapOf("processed" to processed, "total" to total))
        }
    }

    internal suspend fun publishIndexState(dao: SimilarityDao, state: SimilarityIndexStateEntity) {
        // Every state write should go through here, so that execute can rewrite lastPublished on a
        // yield or failure.
        lastPublished = state
        dao.updateState(state)
    }

    internal fun emitPerformance(engine: ClassicSimilarityEngine, reason: String) {
        // The performance snapshot and the engine's cache statistics go out together as one event.
        AppLogger.event("Similarity", "performance", reason, operationId = session.id.toString(),
            fields = mapOf("metrics" to performance.snapshot()) + engine.cacheStatistics())
    }

    internal suspend fun candidateWrite(
        queue: com.jalnetra.photo.data.local.SimilarityCandidateDao,
        fingerprint: String,
        batchIndex: Int,
        mutual: List<Pair<String, String>>,
    ) = appendCandidatesChunk(queue, fingerprint, batchIndex, mutual)

    internal suspend fun executePipeline(
        engine: ClassicSimilarityEngine,
        fullRebuild: Boolean,
        resumeRequested: Boolean,
        manual: Boolean,
    ): ListenableWorker.Result = coroutineScope {
        // The outer scope is captured so that feature building and the verify stage launch their
        // child work in it, and a failure there cancels the whole pipeline.
        val scope = this
        val app = session.applicationContext
        val database = AppDatabase.getInstance(app)
        val dao = database.similarityDao()
        val queue = database.similarityCandidateDao()
        // The previous completion time is carried through every intermediate state until COMPLETE
        // replaces it.
        val previousCompletedAt = dao.currentState()?.lastCompletedAt ?: 0L
        // A worker run carries no photo list, so it reads the library itself.
        val photos = (session.photos ?: MediaRepository(app).scan(origin = "similarity"))
            .filter { it.type == MediaType.PHOTO }
        // A set of URIs, for constant-time membership checks in the deletion and ready-row
        // filters.
        val uris = photos.mapTo(HashSet()) { it.uri.toString() }
        // The OOM streak that execute records feeds the attempt number, and both concurrency
        // limits are derived from that attempt.
        val attempt = SimilarityRuntime.concurrencyAttempt(resumeRequested, SimilarityIndexWorker.oomStreak(app))
        val featureStage = FeatureStageSnapshot(
            SimilarityRuntime.featureConcurrency(attempt = attempt),
            SimilarityRuntime.verifyConcurrency(attempt = attempt),
        )

        // 1. 特征：删除已不在图库的照片，只为新增或变化的照片重建。
        dao.featureUris().filter { it !in uris }.chunked(500).forEach { deleteFeatureChunk(dao, it) }
        // Cached features are read 500 URIs at a time. A full rebuild marks every photo pending;
        // otherwise FeatureCachePolicy decides per photo.
        val pending = photos.chunked(500).flatMap { chunk ->
            val cached = batchFeaturesByUri(dao, chunk.map { it.uri.toString() })
            chunk.filter { fullRebuild || FeatureCachePolicy.needsRebuild(cached[it.uri.toString()], it) }
        }
        // One semaphore for all chunks, so the concurrency limit applies across the whole stage.
        val featureSemaphore = Semaphore(featureStage.featureConcurrency)
        var built = 0
        // A yield request is checked before each chunk, and each chunk's features are persisted
        // before the next starts, so a yield never leaves a chunk half written.
        pending.chunked(SimilarityIndexWorker.BATCH_SIZE).forEach { chunk ->
            session.throwIfYieldRequested()
            // Processed counts the photos that needed no rebuild plus those built so far. With
            // 1,000 photos, 300 pending and 100 built, it is 800.
            publishIndexState(dao, SimilarityIndexStateEntity(status = "ANALYZING", processed = photos.size - pending.size + built,
                total = photos.size, lastCompletedAt = previousCompletedAt, message = "正在分析照片"))
            val features = performance.measure(SimilarityPerformance.Metric.FEATURE_BATCH) {
                buildAllFeatures(scope, chunk, featureSemaphore, engine)
            }
            performance.measure(SimilarityPerformance.Metric.FEATURE_WRITE) { persistFeatureIndex(features, dao) }
            built += chunk.size
            diagnostics.progress("features", processed = built, total = pending.size)
        }

        // 2. 候选：按拍摄时间排序后流式写入候选队列，断点由队列游标记录。
        val rows = performance.measure(SimilarityPerformance.Metric.FEATURE_READ) {
            // Ready rows are loaded page by page, limited to photos still in the library, and
            // sorted by date taken, then by URI. The queue cursor's processed count indexes into
            // this order, so the order must stay stable between runs.
            SimilarityFeaturePages.loadReady(SimilarityConfig.ALGORITHM_VERSION) { limit, offset ->
                dao.readyFeatureRows(SimilarityConfig.ALGORITHM_VERSION, limit, offset)
            }
        }.filter { it.mediaUri in uris }.sortedWith(compareBy({ it.dateTaken }, { it.mediaUri }))
        val exclusions = dao.exclusions().mapTo(HashSet()) { SimilarityIndexWorker.ordered(it.leftUri, it.rightUri) }
        // The queue is tied to a fingerprint that ignores grouping; the completion fingerprint
        // stored at the end includes it.
        val fingerprint = SimilarityInputFingerprint.compute(photos, exclusions, includeGrouping = false)
        val cursor = queue.cursor()
        val reset = CandidateQueueResumePolicy.shouldReset(
            fullRebuild, resumeRequested, cursor?.fingerprint, fingerprint, cursor?.processed, rows.size,
        )
        // Resetting clears the queue under the new fingerprint, and candidate finding restarts
        // from row 0.
        if (reset) queue.reset(fingerprint)
        val start = if (reset) 0 else cursor?.processed ?: 0
        // When the queue is kept and its cursor already covers all rows (e.g. 2,000 of 2,000),
        // candidate finding is skipped entirely.
        val input = AnalysisInput(database, previousCompletedAt, preserveCandidateStage = !reset && start >= rows.size)
        if (!input.preserveCandidateStage) {
            CandidateFinder.find(
                features = rows,
                resumeFrom = start,
                onProgress = { processed, total -> candidateStageProgress(input, processed, total) },
                streamBatches = { processed, pairs -> candidateStageCoroutine(queue, fingerprint, processed, pairs) },
            )
        }

        // 3. 验证：逐页核对队列中尚未验证的候选对。
        performance.measure(SimilarityPerformance.Metric.QUEUE_PREPARE) { verifyStageCoroutine(queue) }
        val candidates = queue.count()
        // Example: 500 queued pairs, pendingCount 120 and rejectedCount 80 give 300 pairs to
        // verify this round, and resumedVerifiedCount 200.
        val pendingCandidates = candidates - queue.pendingCount() - queue.rejectedCount()
        // A synchronized list, because it is shared with the coroutines that run the verify stage.
        val verified = Collections.synchronizedList(mutableListOf<PairVerification>())
        runVerifyStageBody(
            scope, this@SimilarityIndexAnalysis, engine, input, pendingCandidates, featureStage,
            AtomicInteger(), AtomicInteger(), AtomicInteger(), verified, dao, candidates,
            resumedVerifiedCount = candidates - pendingCandidates,
        )

        // 4. 建群：用全部已验证的照片对重建分组。
        session.throwIfYieldRequested()
        // A yield request is checked once more before grouping begins.
        publishIndexState(dao, SimilarityIndexStateEntity(status = "GROUPING", processed = 0, total = 1,
            lastCompletedAt = previousCompletedAt, message = "正在整理相似分组"))
        // Groups are built from every stored pair, not only from those verified in this round.
        val groups = engine.buildGroups(rows, dao.allPairs().map(SimilarityIndexWorker::toPairVerification), exclusions)
        SimilarityIndexWorker.replaceGroups(dao, groups, rows.associateBy { it.mediaUri })
        publishIndexState(dao, SimilarityIndexStateEntity(status = "COMPLETE", processed = photos.size,
            total = photos.size, lastCompletedAt = System.currentTimeMillis()))
        // commit() writes synchronously, so the completion fingerprint and comparison version are
        // stored before the run reports success.
        SimilarityResultCache.prefs(app).edit()
            .putString(SimilarityResultCache.KEY_COMPLETED, SimilarityInputFingerprint.compute(photos, exclusions))
            .putInt(SimilarityResultCache.KEY_COMPARISON_VERSION, SimilarityConfig.COMPARISON_VERSION)
            .commit()
        // Only a completed run clears the OOM backoff; a failed or yielded run leaves it as it is.
        SimilarityIndexWorker.clearOomBackoff(app)
        AppLogger.event("Similarity", "index_analysis", "complete", operationId = session.id.toString(), fields = mapOf(
            "photos" to photos.size, "rebuilt" to pending.size, "candidates" to candidates,
            "verified" to verified.size, "groups" to groups.size, "manual" to manual,
        ))
        DeviceRegistrationManager.reportSimilarityGroups(app, groups.size)
        ListenableWorker.Result.success()
    }

    /** Pages through state-0 queue rows; each page is verified, then committed in one transaction. */
    internal suspend fun verifyPendingBatches(
        engine: ClassicSimilarityEngine,
        input: AnalysisInput,
        pendingCandidates: Int,
        verifyConcurrency: Int,
        processedPairs: AtomicInteger,
        unresolvedPairs: AtomicInteger,
        rejectedPairs: AtomicInteger,
        verified: MutableList<PairVerification>,
        onBatch: suspend () -> Unit,
    ) {
        val dao = input.database.similarityDao()
        val queue = input.database.similarityCandidateDao()
        // One semaphore for every page, so the verify concurrency limit holds across pages.
        val semaphore = Semaphore(verifyConcurrency)
        // Keyset cursor: the left and right URIs of the last row committed. The next page is
        // fetched after it.
        var cursorLeft: String? = null
        var cursorRight: String? = null
        // The loop ends when the round's pending count is reached, or early when a page comes back
        // empty.
        while (processedPairs.get() < pendingCandidates) {
            session.throwIfYieldRequested()
            val rows = performance.measure(SimilarityPerformance.Metric.QUEUE_READ) { fetchPage(queue, cursorLeft, cursorRight) }
            if (rows.isEmpty()) break
            // Features are loaded once per page, for the distinct URIs on both sides of its pairs.
            val batchByUri = batchFeaturesByUri(dao, rows.flatMap { listOf(it.leftUri, it.rightUri) }.distinct())
            // A synchronized list, because rejections are added by pairs being verified
            // concurrently.
            val confirmedRejections = Collections.synchronizedList(mutableListOf<SimilarityRejectionEntity>())
            val results = performance.measure(SimilarityPerformance.Metric.VERIFY_BATCH) {
                verifyBatch(
                    rows.map { CandidatePair(it.leftUri, it.rightUri) }, semaphore, processedPairs, this,
                    engine, batchByUri, unresolvedPairs, rejectedPairs, confirmedRejections,
                )
            }
            val matches = results.filterNotNull()
            performance.measure(SimilarityPerformance.Metric.VERIFY_WRITE) {
                // The page's matches, confirmed rejections and queue rows are committed in one
                // transaction, so a page is stored either whole or not at all.
                withVerificationTransaction(input, confirmedRejections.toList(), dao, matches, rows, queue)
            }
            verified += matches
            // The cursor moves only after the commit. If the write throws, the cursor never
            // advances past an unstored page.
            cursorLeft = rows.last().leftUri
            cursorRight = rows.last().rightUri
            onBatch()
        }
    }

    /**
     * Missing or failed features and a pair that runs past its time limit count as unresolved; a
     * pair the engine turns down counts as rejected and runs [onRejected].
     */
    internal suspend fun verifyOnePair(
        engine: ClassicSimilarityEngine,
        left: SimilarityFeatureEntity?,
        right: SimilarityFeatureEntity?,
        leftUri: String,
        rightUri: String,
        unresolvedPairs: AtomicInteger,
        rejectedPairs: AtomicInteger,
        onRejected: suspend () -> Unit,
    ): PairVerification? {
        // Any missing side, or a feature not in READY status, makes the pair unresolved without
        // calling the engine.
        if (left == null || right == null || left.status != "READY" || right.status != "READY") {
            unresolvedPairs.incrementAndGet()
            return null
        }
        // A null from the timeout means the time ran out; a decision whose verification is null
        // means the engine rejected the pair.
        val decision = withTimeoutOrNull(SimilarityIndexWorker.PAIR_VERIFY_TIMEOUT_MS) {
            verifyOnePairDecision(engine, left, right)
        }
        if (decision == null) {
            unresolvedPairs.incrementAndGet()
            AppLogger.event("Similarity", "verify_timeout", "unresolved", operationId = session.id.toString(),
                fields = mapOf("left" to AppLogger.mediaKey(leftUri), "right" to AppLogger.mediaKey(rightUri)))
            return null
        }
        if (decision.verification == null) {
            rejectedPairs.incrementAndGet()
            onRejected()
        }
        return decision.verification
    }

    internal suspend fun verifyHeartbeat(
        dao: SimilarityDao,
        candidates: Int,
        pendingCandidates: Int,
        processedPairs: AtomicInteger,
        verified: MutableList<PairVerification>,
        input: AnalysisInput,
        verifiedBeforeRound: Int,
    ) = coroutineScope {
        // Runs the heartbeat in its own scope, so the call returns only after every child it
        // launches has finished.
        verifyHeartbeatCoroutine(this@SimilarityIndexAnalysis, dao, candidates, pendingCandidates, processedPairs,
            verified, input, verifiedBeforeRound)
    }

    internal suspend fun reportVerifyProgress(
        dao: SimilarityDao,
        candidates: Int,
        pendingCandidates: Int,
        processedPairs: AtomicInteger,
        verified: MutableList<PairVerification>,
        input: AnalysisInput,
        verifiedBeforeRound: Int,
    ) = verifyProgressCoroutine(dao, candidates, pendingCandidates, processedPairs, verified, input, verifiedBeforeRound)

    /** An unforced call writes only when pairs were processed since the last write. */
    internal suspend fun publishVerifyProgress(
        dao: SimilarityDao,
        candidates: Int,
        pendingCandidates: Int,
        processedPairs: AtomicInteger,
        verified: MutableList<PairVerification>,
        previousCompletedAt: Long,
        verifiedBeforeRound: Int,
        force: Boolean,
    ) {
        // Adds earlier rounds to this round's count. With 200 verified before and 45 now, the
        // state shows 245 of the candidate total.
        val processed = verifiedBeforeRound + processedPairs.get()
        if (!force && processed == lastVerifyPublished) return
        lastVerifyPublished = processed
        publishIndexState(dao, SimilarityIndexStateEntity(status = "VERIFYING", processed = processed, total = candidates,
            lastCompletedAt = previousCompletedAt, message = "正在比对相似照片"))
        diagnostics.progress("verify", processed = processed, total = candidates)
    }

    companion object {
        /**
         * A worker run is turned into a session and goes through the same gated path.
         */
        suspend fun execute(worker: SimilarityIndexWorker): ListenableWorker.Result =
            execute(SimilarityAnalysisSession.fromWorker(worker))

        /**
         * One run at a time. A yield leaves the stored phase marked paused for resumePausedNow; an
         * OutOfMemoryError asks for a retry with less concurrency; any other error marks the state
         * failed.
         */
        suspend fun execute(session: SimilarityAnalysisSession): ListenableWorker.Result = SimilarityTaskGate.run {
            val app = session.applicationContext
            // The running flag is cleared in the finally block on every exit.
            SimilarityIndexWorker.ANALYSIS_RUNNING.set(true)
            SimilarityIndexWorker.LAST_FULL_REBUILD.set(session.fullRebuild)
            session.analysisWakeLock = session.acquireAnalysisWakeLock()
            val analysis = SimilarityIndexAnalysis(session)
            // Left null until the engine has been built, so the finally block cleans up only an
            // engine that exists.
            var engine: ClassicSimilarityEngine? = null
            val dao = AppDatabase.getInstance(app).similarityDao()
            try {
                val classic = ClassicSimilarityEngine(app, session.id.toString()).also { engine = it }
                coroutineScope {
                    exclusiveRunCoroutine(analysis, classic, session.fullRebuild, session.resumeRequested, session.manual)
                }
            } catch (yielded: SimilarityYieldException) {
                // The last phase written is rewritten with the paused message. If nothing was
                // written yet, the stored state is left as it was.
                analysis.lastPublished?.let { dao.updateState(it.copy(message = SimilaritySchedulePolicy.MSG_PAUSED_BACKGROUND)) }
                ListenableWorker.Result.success()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown before the generic Exception handler, so it is never
                // reported as a failure.
                throw cancelled
            } catch (memory: OutOfMemoryError) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own handler. The
                // streak recorded here lowers the next attempt's concurrency through
                // concurrencyAttempt.
                SimilarityIndexWorker.recordOom(app)
                ListenableWorker.Result.retry()
            } catch (error: Exception) {
                AppLogger.event("Similarity", "index_analysis", "failed", operationId = session.id.toString(),
                    fields = mapOf("error" to error.javaClass.simpleName, "message" to error.message))
                // The FAILED state keeps the counts and completion time of the last state written,
                // or of the stored state when this run wrote none.
                val previous = analysis.lastPublished ?: dao.currentState()
                dao.updateState(SimilarityIndexStateEntity(status = "FAILED", processed = previous?.processed ?: 0,
                    total = previous?.total ?: 0, lastCompletedAt = previous?.lastCompletedAt ?: 0L, message = "分析失败，请稍后重试"))
                ListenableWorker.Result.failure()
            } finally {
                // A failure while emitting performance is ignored, so the verification cache is
                // still cleared.
                engine?.let { runCatching { analysis.emitPerformance(it, "finish") }; it.clearVerificationCache() }
                session.releaseWakeLock(session.analysisWakeLock)
                SimilarityIndexWorker.ANALYSIS_RUNNING.set(false)
            }
        }
    }
}
