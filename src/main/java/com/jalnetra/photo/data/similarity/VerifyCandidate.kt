/*
 * Looks up both URIs of a candidate in the batch's feature map and hands the decision to
 * verifyOnePair; a URI absent from the map is passed on as a null feature rather than failing
 * here.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityFeatureEntity
import com.jalnetra.photo.data.local.SimilarityRejectionEntity
import com.jalnetra.photo.domain.CandidatePair
import com.jalnetra.photo.domain.PairVerification
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun verifyCandidate(
    analysis: SimilarityIndexAnalysis,
    engine: ClassicSimilarityEngine,
    batchByUri: Map<String, SimilarityFeatureEntity>,
    candidate: CandidatePair,
    unresolvedPairs: AtomicInteger,
    rejectedPairs: AtomicInteger,
    confirmedRejections: MutableList<SimilarityRejectionEntity>,
): PairVerification? = analysis.verifyOnePair(
    engine = engine,
    left = batchByUri[candidate.leftUri],
    right = batchByUri[candidate.rightUri],
    leftUri = candidate.leftUri,
    rightUri = candidate.rightUri,
    unresolvedPairs = unresolvedPairs,
    rejectedPairs = rejectedPairs,
) {
    // When verifyOnePair invokes this block, the pair joins confirmedRejections through
    // recordRejection.
    recordRejection(candidate, confirmedRejections)
}
