/*
 * Runs the batch commit inside one Room transaction on the input's database. Rejections, matched
 * pairs, cleared rejections and queue outcomes are then written together, or all rolled back if
 * any write throws.
 */
package com.jalnetra.photo.data.similarity

import androidx.room.withTransaction
import com.jalnetra.photo.data.local.SimilarityCandidateDao
import com.jalnetra.photo.data.local.SimilarityCandidateEntity
import com.jalnetra.photo.data.local.SimilarityDao
import com.jalnetra.photo.data.local.SimilarityRejectionEntity
import com.jalnetra.photo.domain.PairVerification

internal suspend fun SimilarityIndexAnalysis.Companion.withVerificationTransaction(
    input: SimilarityIndexAnalysis.AnalysisInput,
    confirmedRejections: List<SimilarityRejectionEntity>,
    dao: SimilarityDao,
    matches: List<PairVerification>,
    rows: List<SimilarityCandidateEntity>,
    queue: SimilarityCandidateDao,
) {
    input.database.withTransaction {
        commitVerifiedBatch(confirmedRejections, dao, matches, rows, queue)
    }
}
