/*
 * Snapshots the tag names each batch item currently has, writes the new tags, then chooses between
 * moving the batch and keeping it in place. With a non-blank target it stores the old tags and
 * relative paths in pendingCategorize, sets the busy flag and hands the batch to movePhotos along
 * with the shared screen state and permission launcher. Otherwise commitCategorizeKeep finishes
 * the categorize in place, receiving the old tags directly. Tags are written before any move is
 * attempted.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.jalnetra.photo.data.MediaMoveRequest
import com.jalnetra.photo.data.MediaTagStore
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeStatus
import kotlinx.coroutines.CoroutineScope

// Applies the tags to the batch, then moves it to the target folder if one is set, otherwise keeps it in place.
internal suspend fun categorizeAndMove(
    context: Context,
    tags: List<String>,
    target: String?,
    categorizeItems: MutableState<List<MediaItem>>,
    onSaveResults: (List<MediaItem>, OrganizeStatus) -> List<MediaItem>,
    isVideo: Boolean,
    history: SnapshotStateList<UndoEntry>,
    showFolderPicker: MutableState<Boolean>,
    categorizeBusy: MutableState<Boolean>,
    showOverview: MutableState<Boolean>,
    items: MutableState<List<MediaItem>>,
    card: MutableState<CardState?>,
    pendingCategorize: MutableState<PendingCategorize?>,
    canOrganizeItems: (List<MediaItem>) -> List<MediaItem>,
    onQuotaReached: () -> Unit,
    mediaType: MediaType,
    knownFolderPaths: List<String>,
    manageMediaPromptHandled: MutableState<Boolean>,
    pendingManageMediaRequest: MutableState<MediaMoveRequest?>,
    showManageMediaDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    movePermissionLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    photoMoveRequest: MutableState<MediaMoveRequest?>
) {
    val batch = categorizeItems.value
    val uris = batch.map { it.uri.toString() }
    // Every batch URI gets an entry, and URIs with no stored tags map to an empty list. For
    // example, uris [a, b] where only a has tag "x" give {a: [x], b: []}.
    val previousTags = MediaTagStore.tagsFor(context, uris).mapValues { entry ->
        entry.value.map { it.name }
    }.let { existing ->
        uris.associateWith { existing[it].orEmpty() }
    }
    // The snapshot above must be taken first, because this call writes the new tags for the same
    // URIs.
    MediaTagStore.applyTags(context, uris, tags)
    if (!target.isNullOrBlank()) {
        // Relative paths are read from the batch items before movePhotos runs, so they hold each
        // item's location before the move.
        val previousRelativePaths = batch.associate { it.uri.toString() to it.relativePath }
        // Both the pending state and the busy flag are set before movePhotos starts, so they are
        // already in place while the move or any permission prompt it raises is in progress.
        pendingCategorize.value = PendingCategorize(tags, previousTags, previousRelativePaths)
        categorizeBusy.value = true
        movePhotos(
            canOrganizeItems,
            onQuotaReached,
            mediaType,
            knownFolderPaths,
            context,
            categorizeBusy,
            manageMediaPromptHandled,
            pendingManageMediaRequest,
            showManageMediaDialog,
            scope,
            movePermissionLauncher,
            pendingCategorize,
            onSaveResults,
            isVideo,
            history,
            showFolderPicker,
            showOverview,
            items,
            card,
            photoMoveRequest,
            MediaMoveRequest(batch, target)
        )
    } else {
        commitCategorizeKeep(
            onSaveResults,
            isVideo,
            history,
            context,
            showFolderPicker,
            categorizeBusy,
            showOverview,
            items,
            card,
            batch,
            tags,
            previousTags
        )
    }
}
