/*
 * Loads stored feature signatures keyed by media uri; for a repeated uri, the last row wins.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.SimilarityFeatureSignature

suspend fun MediaViewModel.loadCachedFeatures(): Map<String, SimilarityFeatureSignature> =
    similarityDao.featureSignatures().associateBy { it.mediaUri }
