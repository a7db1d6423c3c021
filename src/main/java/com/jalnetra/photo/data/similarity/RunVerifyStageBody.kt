/*
 * Runs the verification stage. A progress heartbeat is launched in the caller's scope, and the
 * pending candidate batches are then verified with the stage's concurrency limit. Progress is also
 * pushed through a callback. The shared atomic counters and the verified list go to both the
 * heartbeat and the verifier, so both report the same live totals.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityDao
import com.jalnetra.photo.domain.PairVerification
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun SimilarityIndexAnalysis.Companion.runVerifyStageBody(
    scope: CoroutineScope,
    analysis: SimilarityIndexAnalysis,
    engine: ClassicSimilarityEngine,
    input: SimilarityIndexAnalysis.AnalysisInput,
    pendingCandidates: Int,
    featureStage: SimilarityIndexAnalysis.FeatureStageSnapshot,
    processedPairs: AtomicInteger,
    unresolvedPairs: AtomicInteger,
    rejectedPairs: AtomicInteger,
    verified: MutableList<PairVerification>,
    dao: SimilarityDao,
    candidates: Int,
    resumedVerifiedCount: Int,
) {
    // Progress heartbeat that runs alongside verification and is cancelled when it ends.
    val heartbeat = scope.launch {
        analysis.verifyHeartbeat(
            dao,
            candidates,
            pendingCandidates,
            processedPairs,
            verified,
            input,
            resumedVerifiedCount,
        )
    }
    try {
        analysis.verifyPendingBatches(
            engine = engine,
            input = input,
            pendingCandidates = pendingCandidates,
            verifyConcurrency = featureStage.verifyConcurrency,
            processedPairs = processedPairs,
            unresolvedPairs = unresolvedPairs,
            rejectedPairs = rejectedPairs,
            verified = verified,
        ) {
            // The callback reports progress with the same arguments the heartbeat uses, so both
            // paths produce consistent figures.
            analysis.reportVerifyProgress(
                dao,
                candidates,
                pendingCandidates,
                processedPairs,
                verified,
                input,
                resumedVerifiedCount,
            )
        }
    } finally {
        // Cancelling inside finally stops the heartbeat even when verification throws or is
        // cancelled, so it never outlives the stage in the shared scope.
        heartbeat.cancel()
    }
}
