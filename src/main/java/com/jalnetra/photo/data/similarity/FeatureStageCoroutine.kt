package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityFeatureRow

/**
 * Returns at most 10 ready feature rows for the given engine and version.
 */
internal suspend fun SimilarityIndexAnalysis.featureStageCoroutine(
    input: SimilarityIndexAnalysis.AnalysisInput,
    featureEngine: Int,
    featureVersion: Int,
): List<SimilarityFeatureRow> =
    input.database.similarityDao().readyFeatureRows(
        limit = 10,
        engine = featureEngine,
        version = featureVersion,
    )
