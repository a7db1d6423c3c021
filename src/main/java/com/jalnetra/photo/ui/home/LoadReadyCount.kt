/*
 * Returns the DAO's ready feature count, passing the fixed argument 10.
 */
package com.jalnetra.photo.ui.home

suspend fun MediaViewModel.loadReadyCount(): Int =
    similarityDao.readyFeatureCount(10)
