/*
 * Reads the current similarity index state, or null when the DAO returns none.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.data.local.SimilarityIndexStateEntity

suspend fun MediaViewModel.loadPersistedIndexState(): SimilarityIndexStateEntity? =
    similarityDao.currentState()
