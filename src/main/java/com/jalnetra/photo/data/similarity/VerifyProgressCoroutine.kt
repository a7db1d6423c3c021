/*
 * Publishes verify progress once with force set to true, unlike the heartbeat's repeated unforced
 * calls. It takes the previous completion time from the analysis input.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityDao
import com.jalnetra.photo.domain.PairVerification
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun SimilarityIndexAnalysis.verifyProgressCoroutine(
    dao: SimilarityDao,
    candidates: Int,
    pendingCandidates: Int,
    processedPairs: AtomicInteger,
    verified: MutableList<PairVerification>,
    input: SimilarityIndexAnalysis.AnalysisInput,
    verifiedBeforeRound: Int,
) {
    // Every argument passes through unchanged; only force differs from the heartbeat's call.
    publishVerifyProgress(
        dao,
        candidates,
        pendingCandidates,
        processedPairs,
        verified,
        input.previousCompletedAt,
        verifiedBeforeRound,
        force = true,
    )
}
