/*
 * Writes one batch of mutual pairs for a fingerprint to the candidate queue, and times the write
 * under the CANDIDATE_WRITE metric.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityCandidateDao
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun SimilarityIndexAnalysis.candidateStageCoroutine(
    queue: SimilarityCandidateDao,
    fingerprint: String,
    batchIndex: Int,
    mutual: List<Pair<String, String>>,
) {
    // A cancelled job throws here, so it writes nothing.
    coroutineContext.ensureActive()
    performance.measure(SimilarityPerformance.Metric.CANDIDATE_WRITE) {
        candidateWrite(queue, fingerprint, batchIndex, mutual)
    }
    // This check runs only after the write has finished.
    session.throwIfYieldRequested()
}
