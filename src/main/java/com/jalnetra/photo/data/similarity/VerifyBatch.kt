/*
 * Verifies a batch of candidate pairs concurrently: one coroutine per pair goes through
 * verifyWithSemaphore, so the semaphore, not the batch size, bounds how many run at once. All of
 * them share the same counters, feature map and rejection list.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityFeatureEntity
import com.jalnetra.photo.data.local.SimilarityRejectionEntity
import com.jalnetra.photo.domain.CandidatePair
import com.jalnetra.photo.domain.PairVerification
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun verifyBatch(
    batch: List<CandidatePair>,
    semaphore: Semaphore,
    processedPairs: AtomicInteger,
    analysis: SimilarityIndexAnalysis,
    engine: ClassicSimilarityEngine,
    batchByUri: Map<String, SimilarityFeatureEntity>,
    unresolvedPairs: AtomicInteger,
    rejectedPairs: AtomicInteger,
    confirmedRejections: MutableList<SimilarityRejectionEntity>,
): List<PairVerification?> = coroutineScope {
    // awaitAll keeps the batch order, so result i belongs to batch[i]; because this runs inside
    // coroutineScope, one failing pair cancels the others and the error is rethrown here.
    batch.map { candidate ->
        async {
            verifyWithSemaphore(
                semaphore = semaphore,
                processedPairs = processedPairs,
                analysis = analysis,
                engine = engine,
                batchByUri = batchByUri,
                candidate = candidate,
                unresolvedPairs = unresolvedPairs,
                rejectedPairs = rejectedPairs,
                confirmedRejections = confirmedRejections,
            )
        }
    }.awaitAll()
}
