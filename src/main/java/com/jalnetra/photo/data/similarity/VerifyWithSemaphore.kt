/*
 * Runs one pair verification under a semaphore permit, timed as the VERIFY_PAIR metric, and bumps
 * the shared processed count whatever the outcome, so the count reaches the batch size once every
 * pair has ended.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityFeatureEntity
import com.jalnetra.photo.data.local.SimilarityRejectionEntity
import com.jalnetra.photo.domain.CandidatePair
import com.jalnetra.photo.domain.PairVerification
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun verifyWithSemaphore(
    semaphore: Semaphore,
    processedPairs: AtomicInteger,
    analysis: SimilarityIndexAnalysis,
    engine: ClassicSimilarityEngine,
    batchByUri: Map<String, SimilarityFeatureEntity>,
    candidate: CandidatePair,
    unresolvedPairs: AtomicInteger,
    rejectedPairs: AtomicInteger,
    confirmedRejections: MutableList<SimilarityRejectionEntity>,
): PairVerification? {
    // The try also encloses the wait for a permit, so a pair cancelled while still queued is
    // counted too.
    return try {
        // The permit covers the whole timed call, so time spent waiting for a permit is not part
        // of the measured time.
        semaphore.withPermit {
            analysis.performance.measure(SimilarityPerformance.Metric.VERIFY_PAIR) {
                verifyCandidate(
                    analysis = analysis,
                    engine = engine,
                    batchByUri = batchByUri,
                    candidate = candidate,
                    unresolvedPairs = unresolvedPairs,
                    rejectedPairs = rejectedPairs,
                    confirmedRejections = confirmedRejections,
                )
            }
        }
    } finally {
        // Counted as processed even when verification fails.
        processedPairs.incrementAndGet()
    }
}
