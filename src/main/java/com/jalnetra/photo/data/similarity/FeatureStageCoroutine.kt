package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityFeatureRow

/**
 * Returns at most 10 ready feature rows of the given version; the feature table keeps no engine
 * column, so featureEngine does not narrow the query.
 */
internal suspend fun SimilarityIndexAnalysis.featureStageCoroutine(
    input: SimilarityIndexAnalysis.AnalysisInput,
    featureEngine: Int,
    featureVersion: Int,
): List<SimilarityFeatureRow> =
    input.database.similarityDao().readyFeatureRows(
        limit = 10,
        offset = 0,
        version = featureVersion,
    )
