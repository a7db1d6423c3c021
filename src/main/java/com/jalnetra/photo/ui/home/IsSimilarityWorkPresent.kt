/*
 * Checks whether the similarity index worker has live work, using the view model's application.
 */
package com.jalnetra.photo.ui.home

import android.app.Application
import com.jalnetra.photo.data.similarity.SimilarityIndexWorker

suspend fun MediaViewModel.isSimilarityWorkPresent(): Boolean {
    return SimilarityIndexWorker.hasLiveWork(getApplication<Application>())
}
