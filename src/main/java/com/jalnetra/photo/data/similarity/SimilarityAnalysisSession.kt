/*
 * Carries one analysis run's parameters and manages its partial wake lock and yielding.
 * `fromWorker` reads the flags from the worker's input data. A caller stores the lock from
 * `acquireAnalysisWakeLock` in `analysisWakeLock`, so that `throwIfYieldRequested` can release it
 * and lower thread priority before throwing `SimilarityYieldException`.
 */
package com.jalnetra.photo.data.similarity

import android.content.Context
import android.os.PowerManager
import android.os.Process
import com.jalnetra.photo.domain.MediaItem
import java.util.UUID

class SimilarityAnalysisSession(
    val applicationContext: Context,
    val id: UUID,
    val runAttemptCount: Int,
    val manual: Boolean,
    val fullRebuild: Boolean,
    val resumeRequested: Boolean,
    /** 可选的本轮照片清单。 */
    val photos: List<MediaItem>? = null,
) {
    var analysisWakeLock: PowerManager.WakeLock? = null

    /**
     * Releases only the lock stored in `analysisWakeLock`, so a lock held elsewhere stays held
     * when the exception propagates.
     */
    fun throwIfYieldRequested() {
        if (SimilarityForegroundGate.shouldYield()) {
            releaseWakeLock(analysisWakeLock)
            runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) }
            throw SimilarityYieldException()
        }
    }

    /** 获取最长一小时的部分唤醒锁；失败时返回 null。 */
    fun acquireAnalysisWakeLock(): PowerManager.WakeLock? =
        runCatching {
            val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "photo:similarity").apply {
                // With reference counting off, a single `release` frees the lock however many
                // times it was acquired.
                setReferenceCounted(false)
                // The timeout is 3,600,000 ms, after which the system drops the lock even if
                // `release` is never called.
                acquire(ANALYSIS_WAKELOCK_MS)
            }
        }.getOrNull()

    fun releaseWakeLock(wakeLock: PowerManager.WakeLock?) {
        runCatching {
            // The `isHeld` check skips locks that have already timed out or been released, and
            // `runCatching` swallows any remaining failure.
            if (wakeLock != null && wakeLock.isHeld) wakeLock.release()
        }
    }

    companion object {
        /**
         * Missing input keys default to false, and `photos` is left null.
         */
        fun fromWorker(worker: SimilarityIndexWorker) = SimilarityAnalysisSession(
            applicationContext = worker.applicationContext,
            id = worker.id,
            runAttemptCount = worker.runAttemptCount,
            manual = worker.inputData.getBoolean("manual", false),
            fullRebuild = worker.inputData.getBoolean("fullRebuild", false),
            resumeRequested = worker.inputData.getBoolean("resume", false),
        )

        private const val ANALYSIS_WAKELOCK_MS = 60L * 60L * 1000L
    }
}
