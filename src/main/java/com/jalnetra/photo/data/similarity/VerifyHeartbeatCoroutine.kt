/*
 * After a first two-second wait, publishes unforced verify progress every two seconds until the
 * scope is cancelled. Before each publish it checks the foreground gate. The counters, the
 * verified list and the round baseline go straight to publishVerifyProgress, together with the
 * previous completion time from the input.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityDao
import com.jalnetra.photo.domain.PairVerification
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.verifyHeartbeatCoroutine(
    analysis: SimilarityIndexAnalysis,
    dao: SimilarityDao,
    candidates: Int,
    pendingCandidates: Int,
    processedPairs: AtomicInteger,
    verified: MutableList<PairVerification>,
    input: SimilarityIndexAnalysis.AnalysisInput,
    verifiedBeforeRound: Int,
) {
    if (!isActive) return
    delay(2_000L)
    while (true) {
        // While the app is in the foreground, drop the wake lock and lower this thread's priority.
        if (SimilarityForegroundGate.shouldYield()) {
            analysis.session.releaseWakeLock(analysis.session.analysisWakeLock)
            // If the priority change fails, the error is ignored and progress is still published.
            runCatching {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            }
        }
        analysis.publishVerifyProgress(
            dao,
            candidates,
            pendingCandidates,
            processedPairs,
            verified,
            input.previousCompletedAt,
            verifiedBeforeRound,
            force = false,
        )
        // Cancellation is checked after each publish, so a stopped scope exits before its next
        // wait.
        if (!isActive) return
        delay(2_000L)
    }
}
