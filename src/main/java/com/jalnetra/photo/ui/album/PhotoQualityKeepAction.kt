/*
 * Marks one photo as kept when invoked: a coroutine records a KEEP organize call for the photo
 * through AchievementRepository, then saves its quality row with decision KEEP.
 */
package com.jalnetra.photo.ui.album

import android.content.Context
import com.jalnetra.photo.data.AchievementRepository
import com.jalnetra.photo.data.local.MediaAnalysisDao
import com.jalnetra.photo.data.local.PhotoQualityEntity
import com.jalnetra.photo.domain.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PhotoQualityKeepAction(private val scope: CoroutineScope, private val context: Context, private val photo: MediaItem, private val dao: MediaAnalysisDao, private val row: PhotoQualityEntity) : () -> Unit {
        override fun invoke() {
                scope.launch {
                        // A new repository is built on each click; since the save runs after this
                        // call in the same coroutine, an exception here leaves the row unsaved.
                        AchievementRepository(context).organize(listOf(photo), "KEEP")
                        // Copies the row and changes only the decision.
                        dao.saveQuality(row.copy(decision = "KEEP"))
                }
        }
}
