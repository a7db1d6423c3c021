/*
 * Rebuilds the review list snapshot off the main work context from a copy of the drafts, then
 * publishes it and clears the preparing flag.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.jalnetra.photo.domain.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshReviewList(
    drafts: SnapshotStateMap<String, SimilarityReviewDraft>,
    items: List<MediaItem>,
    allMedia: List<MediaItem>,
    removedSet: Set<String>,
    indexSettled: Boolean,
    baseGroups: List<ReviewGroup>,
    snapshotState: MutableState<ReviewListSnapshot>,
    preparingListState: MutableState<Boolean>
) {
    // Copy the drafts on the calling thread before switching dispatchers
    val draftMap = drafts.toMap()
    val nextSnapshot = withContext(Dispatchers.Default) {
        nextReviewListSnapshot(items, allMedia, removedSet, draftMap, indexSettled, baseGroups)
    }
    // Both writes run only after withContext returns, back on the caller's context; if building
    // throws, the flag stays true and the old snapshot remains.
    snapshotState.value = nextSnapshot
    preparingListState.value = false
}
