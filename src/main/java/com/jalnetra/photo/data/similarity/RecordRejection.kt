package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityRejectionEntity
import com.jalnetra.photo.domain.CandidatePair

// Stores the rejected pair with its URIs in canonical order.
internal suspend fun recordRejection(
    candidate: CandidatePair,
    confirmedRejections: MutableList<SimilarityRejectionEntity>,
) {
    // Ordering makes (a, b) and (b, a) yield the same entity, so one rejection covers both.
    val ordered = SimilarityIndexWorker.ordered(candidate.leftUri, candidate.rightUri)
    confirmedRejections += SimilarityRejectionEntity(ordered.first, ordered.second)
}
