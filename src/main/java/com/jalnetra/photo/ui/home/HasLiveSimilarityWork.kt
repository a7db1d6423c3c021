/*
 * Asks the similarity index worker, using the application context, whether similarity work is
 * still live.
 */
package com.jalnetra.photo.ui.home

import android.app.Application
import com.jalnetra.photo.data.similarity.SimilarityIndexWorker

private fun MediaViewModel.hasLiveSimilarityWork(): Boolean =
    SimilarityIndexWorker.hasLiveWork(getApplication<Application>())
