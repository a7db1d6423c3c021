/*
 * Runs a background similarity index analysis under WorkManager and coordinates it with foreground
 * use of the app. doWork raises the thread priority and hands the worker to
 * SimilarityIndexAnalysis.execute, and code running that analysis can call throwIfYieldRequested
 * to stop it when SimilarityForegroundGate asks for a yield. The companion keeps the process-wide
 * flags ANALYSIS_RUNNING and LAST_FULL_REBUILD, which the scheduling functions read. enqueue skips
 * while a run is active, and enqueueNow clears the yield flag, cancels the unique work and starts
 * SimilarityIndexRunner; the resume functions check stored state and WorkManager info before
 * restarting. The companion also keeps an out-of-memory streak in shared preferences and converts
 * pair and group results to and from database entities.
 */
package com.jalnetra.photo.data.similarity

import android.content.Context
import android.os.PowerManager
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.SimilarityDao
import com.jalnetra.photo.data.local.SimilarityFeatureRow
import com.jalnetra.photo.data.local.SimilarityGroupEntity
import com.jalnetra.photo.data.local.SimilarityGroupMemberEntity
import com.jalnetra.photo.data.local.SimilarityPairEntity
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.PairVerification
import com.jalnetra.photo.domain.SimilarityGroupResult
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background worker that runs the similarity index analysis; the companion schedules, resumes and
 * yields that work and converts between stored and in-memory similarity results.
 */
class SimilarityIndexWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Wake lock that throwIfYieldRequested releases before abandoning a run; it is internal and
     * mutable, so other code in the module can assign the lock returned by acquireAnalysisWakeLock
     * here.
     */
    internal var analysisWakeLock: PowerManager.WakeLock? = null

    /**
     * Runs on Dispatchers.Default, and the Result comes entirely from
     * SimilarityIndexAnalysis.execute.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Default) {
        // The priority change is wrapped in runCatching, so failing to set it does not stop the
        // analysis.
        runCatching {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND)
        }
        SimilarityIndexAnalysis.execute(this@SimilarityIndexWorker)
    }

    /**
     * Returns silently unless the gate asks for a yield. Otherwise it releases the wake lock,
     * drops to background priority and throws SimilarityYieldException, so callers must expect
     * that exception to unwind the run. The lock is released before the throw so it is not left
     * held once the stack unwinds.
     */
    @Throws(SimilarityYieldException::class)
    internal fun throwIfYieldRequested() {
        if (!SimilarityForegroundGate.shouldYield()) return
        releaseWakeLock(analysisWakeLock)
        runCatching {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
        }
        throw SimilarityYieldException()
    }

    /**
     * Returns null if anything fails, such as a missing service or a failed acquire. The lock is
     * not reference counted, so one release frees it however many times it was acquired. The
     * timeout lets it lapse by itself if no release ever comes.
     */
    internal fun acquireAnalysisWakeLock(): PowerManager.WakeLock? = runCatching {
        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "photo:similarity").apply {
            setReferenceCounted(false)
            acquire(ANALYSIS_WAKELOCK_MS)
        }
    }.getOrNull()

    /**
     * Accepts a null or already released lock; the isHeld check avoids releasing a lock that is
     * not held, and runCatching swallows any remaining error.
     */
    internal fun releaseWakeLock(lock: PowerManager.WakeLock?) {
        runCatching {
            if (lock != null && lock.isHeld) lock.release()
        }
    }

    companion object {
        /**
         * In-process flag checked before any WorkManager query; it only reflects work in this
         * process.
         */
        internal val ANALYSIS_RUNNING = AtomicBoolean(false)
        /**
         * Mode that resumePausedNow reuses when it restarts a paused or dead run.
         */
        internal val LAST_FULL_REBUILD = AtomicBoolean(false)
        internal const val UNIQUE_WORK = "high-confidence-similarity-index"

        /**
         * Input data keys written by enqueueManual.
         */
        const val INPUT_MANUAL = "manual"
        const val INPUT_FULL_REBUILD = "fullRebuild"
        const val INPUT_RESUME = "resume"

        /**
         * Removes the "completed" entry with a synchronous commit on the IO dispatcher; check
         * throws IllegalStateException if the commit reports failure.
         */
        suspend fun invalidateGroupCache(context: Context) = kotlinx.coroutines.withContext(Dispatchers.IO) {
            val committed = SimilarityResultCache.prefs(context).edit().remove("completed").commit()
            check(committed)
        }

        /**
         * Schedules a charging-only run with no input data. KEEP leaves any existing unique work
         * in place, so repeated calls do not restart it, and the call does nothing while a run is
         * active in this process.
         */
        fun enqueue(context: Context) {
            if (ANALYSIS_RUNNING.get()) return
            val constraints = Constraints.Builder()
                .setRequiresCharging(true)
                .build()
            val request = OneTimeWorkRequestBuilder<SimilarityIndexWorker>()
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }

        /**
         * Starts a run now instead of waiting for the scheduler.
         */
        fun enqueueNow(
            context: Context,
            fullRebuild: Boolean = false,
            resume: Boolean = false,
            photos: List<MediaItem>? = null,
            currentPhotos: List<MediaItem>? = null,
            photoSnapshot: List<MediaItem>? = null,
        ) {
            // Clearing the yield first stops a leftover yield request from halting the new run at
            // its first check.
            SimilarityForegroundGate.clearYield()
            // Cancels any scheduled WorkManager run so it cannot overlap with the runner; failures
            // are ignored.
            runCatching { WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK) }
            // The first non-null list wins; for example, with photos null and currentPhotos set,
            // currentPhotos is passed.
            SimilarityIndexRunner.start(context, fullRebuild, resume, photos ?: currentPhotos ?: photoSnapshot)
        }

        /**
         * Does nothing unless a run is active in this process; otherwise it raises the gate's
         * yield flag and logs the reason.
         */
        fun requestYieldIfRunning(reason: String) {
            if (!ANALYSIS_RUNNING.get()) return
            SimilarityForegroundGate.requestYield()
            AppLogger.event(
                category = "Similarity",
                event = "foreground_yield",
                result = "requested",
                metadata = mapOf("reason" to reason),
            )
        }

        /**
         * Restarts the analysis on foreground return when the stored state is paused or still marked
         * running without any live work behind it. Returns whether a run was started.
         */
        suspend fun resumePausedNow(context: Context): Boolean = kotlinx.coroutines.withContext(Dispatchers.IO) {
            // Clears a pending yield so a restarted run is not stopped at once.
            SimilarityForegroundGate.clearYield()
            // An active in-process run needs no restart, so the result is false.
            if (ANALYSIS_RUNNING.get()) return@withContext false
            val state = AppDatabase.getInstance(context)
                .similarityDao()
                .currentState()
            // First case: the stored message says paused while the status still counts as running.
            if (SimilaritySchedulePolicy.isPaused(state?.message) &&
                SimilaritySchedulePolicy.isActivelyRunning(state?.status)
            ) {
                // Leave a paused run alone while its work is still alive; restart only when nothing is left.
                if (hasLiveWork(context)) return@withContext false
                enqueueNow(context, LAST_FULL_REBUILD.get(), true)
                AppLogger.event(
                    "Similarity",
                    "foreground_resume",
                    "paused",
                    metadata = mapOf("status" to state?.status, "fullRebuild" to LAST_FULL_REBUILD.get()),
                )
                return@withContext true
            }
            // Second case: the status claims a run but no work is alive, meaning the worker died
            // without updating state.
            if (SimilaritySchedulePolicy.isActivelyRunning(state?.status) && !hasLiveWork(context)) {
                val mode = LAST_FULL_REBUILD.get()
                enqueueNow(context, mode, true)
                AppLogger.event(
                    "Similarity",
                    "foreground_resume",
                    "dead_worker",
                    metadata = mapOf("status" to state?.status),
                )
                return@withContext true
            }
            // Otherwise the answer comes from resumeInterruptedNow.
            resumeInterruptedNow(context)
        }

        /**
         * Restarts unique work that is still ENQUEUED or BLOCKED after at least one interrupted
         * attempt; work that never ran is left to the scheduler. Returns whether a run was started.
         */
        fun resumeInterruptedNow(context: Context): Boolean {
            if (ANALYSIS_RUNNING.get()) return false
            // Blocks for up to 2 seconds; a timeout or failure gives an empty list, which leads to
            // false.
            val infos = runCatching {
                WorkManager.getInstance(context).getWorkInfosForUniqueWork(UNIQUE_WORK)
                    .get(2, TimeUnit.SECONDS)
            }.getOrNull().orEmpty()
            // Picks the waiting entry with the most attempts; for example, with entries at 0 and 2
            // attempts it picks the one with 2.
            val interrupted = infos
                .filter { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED }
                .maxByOrNull { it.runAttemptCount }
                ?: return false
            if (interrupted.runAttemptCount <= 0) return false
            // Only enqueueManual adds this tag, so work scheduled by enqueue is resumed as a
            // normal run.
            val fullRebuild = interrupted.tags.contains("similarity-full-rebuild")
            enqueueNow(context, fullRebuild = fullRebuild, resume = true)
            AppLogger.event(
                category = "Similarity",
                event = "foreground_resume",
                result = "enqueued",
                metadata = mapOf(
                    "interruptedAttempt" to interrupted.runAttemptCount,
                    "fullRebuild" to fullRebuild,
                ),
            )
            return true
        }

        /**
         * Manual run flagged in its input data. REPLACE cancels any existing unique work, and the
         * full-rebuild tag lets resumeInterruptedNow recover the mode later.
         */
        private fun enqueueManual(context: Context, fullRebuild: Boolean, resume: Boolean) {
            val request = OneTimeWorkRequestBuilder<SimilarityIndexWorker>()
                .setInputData(
                    workDataOf(
                        INPUT_MANUAL to true,
                        INPUT_FULL_REBUILD to fullRebuild,
                        INPUT_RESUME to resume,
                    ),
                )
                .apply { if (fullRebuild) addTag("similarity-full-rebuild") }
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }

        fun isAnalysisRunning(): Boolean = ANALYSIS_RUNNING.get()

        /**
         * True when the in-process flag is set or any unique work is ENQUEUED, RUNNING or BLOCKED;
         * a failed or timed-out query counts as no live work.
         */
        fun hasLiveWork(context: Context): Boolean {
            if (ANALYSIS_RUNNING.get()) return true
            return runCatching {
                WorkManager.getInstance(context)
                    .getWorkInfosForUniqueWork(UNIQUE_WORK)
                    .get(2, TimeUnit.SECONDS)
            }.getOrDefault(emptyList()).any {
                it.state == WorkInfo.State.ENQUEUED ||
                    it.state == WorkInfo.State.RUNNING ||
                    it.state == WorkInfo.State.BLOCKED
            }
        }

        internal const val VERIFY_PUBLISH_BATCH = 32
        internal const val BACKGROUND_YIELD_DELAY_MS = 180_000L
        internal const val AUTO_FOREGROUND_GRACE_MS = 750L
        internal const val VERIFY_HEARTBEAT_MS = 2_000L
        internal const val DIAGNOSTIC_PROGRESS_ITEMS = 1_000
        internal const val DIAGNOSTIC_PROGRESS_INTERVAL_MS = 30_000L
        internal const val PAIR_VERIFY_TIMEOUT_MS = 15_000L
        /**
         * 60 × 60 × 1,000 ms is 3,600,000 ms, one hour, which is the timeout passed to acquire.
         */
        private const val ANALYSIS_WAKELOCK_MS = 60 * 60 * 1_000L
        internal const val BATCH_SIZE = 100
        private const val TAG_FULL_REBUILD = "similarity-full-rebuild"
        private const val OOM_PREFS = "similarity_runtime"
        private const val KEY_OOM_STREAK = "oom_streak"

        /**
         * A missing key reads as 0, so the value is 0 before any recorded OOM and after
         * clearOomBackoff.
         */
        internal fun oomStreak(context: Context): Int =
            context.getSharedPreferences(OOM_PREFS, Context.MODE_PRIVATE).getInt(KEY_OOM_STREAK, 0)

        /**
         * Reads the count, adds one and commits synchronously; for example, a stored 2 becomes 3,
         * and a missing key makes the first call store 1.
         */
        internal fun recordOom(context: Context) {
            val prefs = context.getSharedPreferences(OOM_PREFS, Context.MODE_PRIVATE)
            val previous = prefs.getInt(KEY_OOM_STREAK, 0)
            prefs.edit().putInt(KEY_OOM_STREAK, previous + 1).commit()
        }

        /**
         * Removes the key instead of writing 0, and oomStreak then reads 0.
         */
        internal fun clearOomBackoff(context: Context) {
            context.getSharedPreferences(OOM_PREFS, Context.MODE_PRIVATE).edit().remove(KEY_OOM_STREAK).commit()
        }

        /**
         * Orders two URIs lexicographically so a pair has one form whatever the argument order;
         * ordered("b", "a") gives ("a", "b"), and equal strings come back unchanged.
         */
        internal fun ordered(a: String, b: String): Pair<String, String> =
            if (a <= b) a to b else b to a

        /**
         * verifiedAt is stamped at conversion time, not taken from the item.
         */
        internal fun toPairEntity(item: PairVerification): SimilarityPairEntity = SimilarityPairEntity(
            leftUri = item.leftUri,
            rightUri = item.rightUri,
            confidence = item.confidence,
            pHashDistance = item.pHashDistance,
            colorCorrelation = item.colorCorrelation,
            orbMatches = item.orbMatches,
            inlierRatio = item.inlierRatio,
            overlapRatio = item.overlapRatio,
            ssim = item.ssim,
            exactDuplicate = item.exactDuplicate,
            verifiedAt = System.currentTimeMillis(),
        )

        /**
         * verifiedAt is not passed to PairVerification, so a round trip through toPairEntity gets
         * a fresh timestamp.
         */
        internal fun toPairVerification(entity: SimilarityPairEntity): PairVerification = PairVerification(
            leftUri = entity.leftUri,
            rightUri = entity.rightUri,
            confidence = entity.confidence,
            pHashDistance = entity.pHashDistance,
            colorCorrelation = entity.colorCorrelation,
            orbMatches = entity.orbMatches,
            inlierRatio = entity.inlierRatio,
            overlapRatio = entity.overlapRatio,
            ssim = entity.ssim,
            exactDuplicate = entity.exactDuplicate,
        )

        /**
         * Every member URI must have a row in byUri, or getValue throws NoSuchElementException.
         * List order is the ranking: index 0 becomes rank 0 and the only recommendedKeep member.
         * updatedAt is read per group, so groups in one call can differ by milliseconds.
         */
        internal suspend fun replaceGroups(dao: SimilarityDao, groups: List<SimilarityGroupResult>, byUri: Map<String, SimilarityFeatureRow>) {
            // Group rows and member rows are both built in full before the single DAO call, so a
            // missing byUri entry throws before anything is passed to the DAO. memberCount is the
            // size of memberUris, and member rows follow group order and then member order.
            dao.replaceGroupsAtomically(
                groups = groups.map { group ->
                    SimilarityGroupEntity(
                        groupId = group.id,
                        centerUri = group.centerUri,
                        confidence = group.confidence,
                        reclaimableBytes = group.reclaimableBytes,
                        memberCount = group.memberUris.size,
                        updatedAt = System.currentTimeMillis(),
                    )
                },
                members = groups.flatMap { group ->
                    group.memberUris.mapIndexed { index, uri ->
                        byUri.getValue(uri).let { feature ->
                            SimilarityGroupMemberEntity(
                                groupId = group.id,
                                mediaUri = uri,
                                rank = index,
                                qualityScore = feature.qualityScore,
                                recommendedKeep = index == 0,
                                recommendationReason = recommendationReason(feature),
                            )
                        }
                    }
                },
            )
        }

        /**
         * The first matching rule wins: favorite, then sharpness of at least 600, then at least
         * 8,000,000 pixels, else the general string. The pixel product uses Long to avoid Int
         * overflow; for example, a 4000 × 3000 photo has 12,000,000 pixels, so a non-favorite with
         * sharpness below 600 gets the third string.
         */
        private fun recommendationReason(feature: SimilarityFeatureRow): String = when {
            feature.isFavorite -> "已收藏，优先保留"
            feature.sharpness >= 600.0 -> "清晰度更高"
            feature.width.toLong() * feature.height >= 8_000_000L -> "分辨率更高"
            else -> "综合质量更好"
        }

    }
}
