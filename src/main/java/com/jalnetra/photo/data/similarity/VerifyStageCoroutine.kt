/*
 * Prepares the candidate queue for verification by delegating to its prepareVerification.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityCandidateDao

internal suspend fun SimilarityIndexAnalysis.verifyStageCoroutine(
    queue: SimilarityCandidateDao,
) {
    queue.prepareVerification()
}
