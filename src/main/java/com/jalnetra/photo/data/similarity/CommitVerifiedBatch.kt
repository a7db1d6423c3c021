/*
 * Persists one verified batch. It stores the confirmed rejections and the matched pairs, clears
 * any rejection for each match, then writes an outcome code for every queued candidate row.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityCandidateDao
import com.jalnetra.photo.data.local.SimilarityCandidateEntity
import com.jalnetra.photo.data.local.SimilarityDao
import com.jalnetra.photo.data.local.SimilarityRejectionEntity
import com.jalnetra.photo.domain.PairVerification

internal suspend fun SimilarityIndexAnalysis.Companion.commitVerifiedBatch(
    confirmedRejections: List<SimilarityRejectionEntity>,
    dao: SimilarityDao,
    matches: List<PairVerification>,
    rows: List<SimilarityCandidateEntity>,
    queue: SimilarityCandidateDao,
) {
    if (confirmedRejections.isNotEmpty()) {
        dao.insertRejections(confirmedRejections.toList())
    }
    dao.insertPairs(matches.map(SimilarityIndexWorker.Companion::toPairEntity))
    // A match overrides any earlier rejection of the same ordered pair, so the pair is not left
    // marked both ways.
    matches.forEach { match ->
        val (leftUri, rightUri) = SimilarityIndexWorker.ordered(match.leftUri, match.rightUri)
        dao.deleteRejection(leftUri, rightUri)
    }
    val matchedCandidatePairs = matches
        .map { match -> SimilarityIndexWorker.ordered(match.leftUri, match.rightUri) }
        .toSet()
    // Rejection pairs are used as stored, without reordering, and so are the candidate rows below;
    // only match pairs go through ordered().
    val confirmedPairs = confirmedRejections
        .map { it.leftUri to it.rightUri }
        .toSet()
    rows.forEach { candidate ->
        val pair = candidate.leftUri to candidate.rightUri
        // Matches take precedence: a pair that is both matched and rejected gets 1, and a
        // candidate in neither set gets 3.
        val resultKind = when {
            pair in matchedCandidatePairs -> 1
            pair in confirmedPairs -> 2
            else -> 3
        }
        queue.outcome(candidate.leftUri, candidate.rightUri, resultKind)
    }
}
