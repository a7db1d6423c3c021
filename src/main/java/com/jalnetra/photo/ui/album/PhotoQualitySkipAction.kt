package com.jalnetra.photo.ui.album

import com.jalnetra.photo.data.local.MediaAnalysisDao
import com.jalnetra.photo.data.local.PhotoQualityEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PhotoQualitySkipAction(private val scope: CoroutineScope, private val dao: MediaAnalysisDao, private val row: PhotoQualityEntity) : () -> Unit {
        override fun invoke() {
                // Saves a copy of the row with decision SKIP and all other fields unchanged. The
                // click returns before the save finishes.
                scope.launch { dao.saveQuality(row.copy(decision = "SKIP")) }
        }
}
