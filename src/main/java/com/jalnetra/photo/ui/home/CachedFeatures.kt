/*
 * Loads every stored similarity feature signature keyed by media URI; if two share a URI, the
 * later one wins.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.SimilarityFeatureSignature

private suspend fun MediaViewModel.cachedFeatures(): Map<String, SimilarityFeatureSignature> =
    similarityDao.featureSignatures().associateBy { it.mediaUri }
