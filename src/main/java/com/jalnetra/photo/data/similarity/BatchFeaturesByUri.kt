/*
 * Fetches the stored feature rows for a batch of URIs in one DAO query and keys them by media URI;
 * if a URI appears twice, the last row wins.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityDao
import com.jalnetra.photo.data.local.SimilarityFeatureEntity

internal suspend fun SimilarityIndexAnalysis.Companion.batchFeaturesByUri(
    dao: SimilarityDao,
    batchUris: List<String>,
): Map<String, SimilarityFeatureEntity> =
    dao.featuresForUris(batchUris).associateBy { it.mediaUri }
