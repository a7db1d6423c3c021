/*
 * Verifies one pair of feature rows with the classic engine and wraps the engine's result in a
 * VerifyDecision for the caller.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityFeatureEntity

internal suspend fun SimilarityIndexAnalysis.Companion.verifyOnePairDecision(
    engine: ClassicSimilarityEngine,
    left: SimilarityFeatureEntity,
    right: SimilarityFeatureEntity,
): SimilarityIndexAnalysis.VerifyDecision = SimilarityIndexAnalysis.VerifyDecision(
    engine.verifyPair(left, right)
)
