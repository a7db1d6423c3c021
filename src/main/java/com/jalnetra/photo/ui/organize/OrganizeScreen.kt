/*
 * Shows the organizing screen for one OrganizeTask by choosing one of four strategies, wiring the
 * screen's data and callbacks into it, and rendering its Content with a shared action handler.
 * Quota gating happens in three places: onAction for single items, onDeleteOriginals for big-video
 * deletions, and commitOrganizeResults for swipe batches. Each one lets unlimited users through
 * and otherwise asks the latest quota functions. The rememberUpdatedState holders let a remembered
 * strategy read those quota functions when a callback runs, not when the strategy was built. The
 * strategy survives a resetToken change, but Content's own state does not.
 */
package com.jalnetra.photo.ui.organize

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.jalnetra.photo.data.CompressionProfile
import com.jalnetra.photo.data.auth.MembershipFeature
import com.jalnetra.photo.data.local.CompressionHistoryEntity
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.OrganizeScope
import com.jalnetra.photo.domain.OrganizeStatus
import com.jalnetra.photo.domain.OrganizeTask
import com.jalnetra.photo.domain.SimilarityIndexState
import com.jalnetra.photo.ui.organize.strategies.BigVideoStrategy
import com.jalnetra.photo.ui.organize.strategies.SimilarPhotoStrategy
import com.jalnetra.photo.ui.organize.strategies.SwipeStrategy
import com.jalnetra.photo.ui.organize.strategies.VideoSwipeStrategy

/**
 * Most parameters have usable defaults: scope defaults to a Fixed scope named after the task that
 * holds the URI strings of photos, allPhotos defaults to photos, and isUnlimited defaults to
 * canPreviewMedia. Callbacks default to no-ops, except that onResetResults calls done at once,
 * onDeleteCompressionResult reports false, and onEnqueueCompression returns false.
 */
@Composable
fun OrganizeScreen(
    task: OrganizeTask,
    resetToken: Int = 0,
    photos: List<MediaItem>,
    scope: OrganizeScope = OrganizeScope.Fixed(task.title, photos.mapTo(mutableSetOf()) { it.uri.toString() }),
    allPhotos: List<MediaItem> = photos,
    organized: Set<String>,
    organizeStatuses: Map<String, OrganizeStatus> = emptyMap(),
    favorites: Set<String> = emptySet(),
    immersiveBackground: Boolean = true,
    recycleBinEnabled: Boolean = true,
    similarPhotoListState: LazyListState = rememberLazyListState(),
    bigVideoListState: LazyListState = rememberLazyListState(),
    onToggleFavorite: (MediaItem) -> Unit = {},
    onOrganize: (MediaItem, OrganizeStatus) -> Unit,
    onUndo: (MediaItem) -> Unit = {},
    onResetResults: (List<MediaItem>, () -> Unit) -> Unit = { _, done -> done() },
    onDeleteItems: (List<MediaItem>) -> Unit = {},
    onOrganizeBatch: (List<MediaItem>, OrganizeStatus) -> Unit = { _, _ -> },
    onSaveResult: (List<MediaItem>, OrganizeStatus) -> Unit = { _, _ -> },
    compressionTasks: List<VideoCompressionTaskEntity> = emptyList(),
    compressionHistory: List<CompressionHistoryEntity> = emptyList(),
    videoThresholdMb: Int = 0,
    onSetThresholdMb: (Int) -> Unit = {},
    onRetryCompression: (String) -> Unit = {},
    onCancelCompression: (String) -> Unit = {},
    onClearFinishedTasks: () -> Unit = {},
    onEnqueueCompression: (List<MediaItem>, CompressionProfile?) -> Boolean = { _, _ -> false },
    onDeleteCompressionResult: (String, (Boolean) -> Unit) -> Unit = { _, done -> done(false) },
    onDeleteCompressionResults: (List<String>) -> Unit = {},
    onDeleteCompressionArtifact: (String) -> Unit = {},
    onDeleteCompressionArtifacts: (List<String>) -> Unit = {},
    onDeleteOriginalVideos: (List<MediaItem>) -> Unit = {},
    onClearCompressionHistory: () -> Unit = {},
    onCompleteCompressionDeletion: (List<String>) -> Unit = {},
    onBack: () -> Unit,
    onAnalyzeSimilarities: () -> Unit = {},
    hasFullMediaAccess: Boolean = true,
    onRequestMediaAccess: () -> Unit = {},
    indexState: SimilarityIndexState = SimilarityIndexState(),
    indexIsCurrent: Boolean = true,
    excludedGroupCount: Int = 0,
    onExcludeGroup: (List<MediaItem>) -> Unit = {},
    onRestoreGroup: (List<MediaItem>) -> Unit = {},
    onRestoreAllGroups: () -> Unit = {},
    onDeleteRunningChanged: (Boolean) -> Unit = {},
    onResetSimilarityIndex: () -> Unit = {},
    onRebuildSimilarityIndex: () -> Unit = {},
    canPreviewMedia: Boolean = true,
    // Members are unlimited; the quota callbacks below also let members through.
    isUnlimited: Boolean = canPreviewMedia,
    canProcessMedia: (MediaItem) -> Boolean = { true },
    filterProcessableMedia: (List<MediaItem>) -> List<MediaItem> = { it },
    onMediaProcessed: (MediaItem) -> Unit = {},
    onShowMembershipPrompt: (MembershipFeature) -> Unit = {},
    onOpenRecycleBin: () -> Unit = {},
    onOpenAchievements: () -> Unit = {},
) {
    // The holder is updated on every recomposition, and the strategy's lambdas read .value when
    // they run, so they use the newest filter even though the strategy is not rebuilt when
    // filterProcessableMedia changes.
    val currentCanOrganizeItems = rememberUpdatedState(filterProcessableMedia)
    // Read by onAction for single-item KEEP and DELETE checks.
    val currentCanOrganize = rememberUpdatedState(canProcessMedia)
    // A new lambda is created each composition; the holder keeps only the latest, which always
    // prompts for DAILY_UNLIMITED.
    val currentOnQuotaReached = rememberUpdatedState { onShowMembershipPrompt(MembershipFeature.DAILY_UNLIMITED) }
    // Example: statuses {a: DELETE, b: KEEP} give {a}. organizeStatuses is a remember key, so any
    // change to the map rebuilds the strategy with a matching deletedUris.
    val deletedUris = organizeStatuses.filterValues { it == OrganizeStatus.DELETE }.keys
    // Only the values listed here rebuild the strategy; callbacks passed straight through
    // (onOrganizeBatch, onEnqueueCompression and the rest) keep whatever instance was current when
    // it was last built.
    val strategy = remember(
        task,
        scope,
        allPhotos,
        indexState,
        indexIsCurrent,
        excludedGroupCount,
        compressionTasks,
        compressionHistory,
        videoThresholdMb,
        organizeStatuses,
        favorites,
        immersiveBackground,
        recycleBinEnabled,
        similarPhotoListState,
        bigVideoListState,
        hasFullMediaAccess,
        canPreviewMedia,
        isUnlimited,
    ) {
        // The when is used as an expression, so its branches cover every OrganizeTask value and
        // each task gets exactly one strategy type.
        when (task) {
            // Access to this task is gated by canPreviewMedia, and a refusal prompts for
            // SIMILAR_PHOTO. Deleted files are reported through onCompleteCompressionDeletion.
            OrganizeTask.SimilarPhoto -> SimilarPhotoStrategy(
                listState = similarPhotoListState,
                indexState = indexState,
                indexCurrent = indexIsCurrent,
                excludedGroupCount = excludedGroupCount,
                onStartAnalysis = onAnalyzeSimilarities,
                onRebuildAllAnalysis = onRebuildSimilarityIndex,
                onExcludeGroup = onExcludeGroup,
                onRestoreGroup = onRestoreGroup,
                onRestoreAllGroups = onRestoreAllGroups,
                memberAllowed = canPreviewMedia,
                onMembershipRequired = { onShowMembershipPrompt(MembershipFeature.SIMILAR_PHOTO) },
                deletedUris = deletedUris,
                onFilesDeleted = onCompleteCompressionDeletion,
                onDeleteRunningChanged = onDeleteRunningChanged,
                allMedia = allPhotos,
                hasFullMediaAccess = hasFullMediaAccess,
                onRequestMediaAccess = onRequestMediaAccess,
            )
            // Compression access is gated by canPreviewMedia, with a VIDEO_COMPRESSION prompt.
            // Deleting originals goes through the quota filter below rather than through
            // onDeleteOriginalVideos.
            OrganizeTask.BigVideo -> BigVideoStrategy(
                listState = bigVideoListState,
                tasks = compressionTasks,
                history = compressionHistory,
                thresholdMb = videoThresholdMb,
                recycleBinEnabled = recycleBinEnabled,
                deletedUris = deletedUris,
                onSetThresholdMb = onSetThresholdMb,
                onEnqueueCompression = onEnqueueCompression,
                onCancelCompression = onCancelCompression,
                onRetryCompression = onRetryCompression,
                onClearFinishedTasks = onClearFinishedTasks,
                onDeleteCompressedVideo = onDeleteCompressionResult,
                onDeleteOriginals = { targets ->
                    val commitItems = if (isUnlimited) targets else currentCanOrganizeItems.value(targets)
                    if (commitItems.isNotEmpty()) {
                        // Example: 5 targets and a filter that keeps 3 give one batch DELETE of 3
                        // items, three onMediaProcessed calls and then the quota prompt. The
                        // lambda returns those 3 items.
                        onOrganizeBatch(commitItems, OrganizeStatus.DELETE)
                        // Each committed item is counted once, after the batch has been saved.
                        commitItems.forEach(onMediaProcessed)
                    }
                    if (commitItems.size < targets.size) {
                        // Fires whenever the filter dropped anything, including the case where it
                        // dropped every target and nothing was saved.
                        currentOnQuotaReached.value()
                    }
                    commitItems
                },
                favoriteUris = favorites,
                onToggleFavorite = onToggleFavorite,
                compressionAllowed = canPreviewMedia,
                onMembershipRequired = { onShowMembershipPrompt(MembershipFeature.VIDEO_COMPRESSION) },
            )
            // Saving goes through commitOrganizeResults, which is handed the holders' current
            // values at the moment of saving. canOrganizeItems and onQuotaReached wrap holder
            // reads, so the strategy can check quota before it commits anything.
            OrganizeTask.Swipe -> SwipeStrategy(
                allItems = allPhotos,
                favoriteUris = favorites,
                onToggleFavorite = onToggleFavorite,
                immersiveBackground = immersiveBackground,
                allowDeleteUndo = recycleBinEnabled,
                scope = scope,
                organizeStatuses = organizeStatuses,
                onSaveResults = { values, status ->
                    commitOrganizeResults(
                        values = values,
                        status = status,
                        isMember = isUnlimited,
                        canOrganizeItems = currentCanOrganizeItems.value,
                        onSaveResults = onOrganizeBatch,
                        onOrganizeItemRecorded = onMediaProcessed,
                        onQuotaReached = currentOnQuotaReached.value,
                    )
                },
                onResetResults = onResetResults,
                canOrganizeItems = { currentCanOrganizeItems.value(it) },
                onQuotaReached = { currentOnQuotaReached.value() },
                onOpenRecycleBin = onOpenRecycleBin,
                onViewResults = onOpenAchievements,
            )
            // Wired the same way as Swipe; only the strategy class differs.
            OrganizeTask.VideoSwipe -> VideoSwipeStrategy(
                allItems = allPhotos,
                favoriteUris = favorites,
                onToggleFavorite = onToggleFavorite,
                immersiveBackground = immersiveBackground,
                allowDeleteUndo = recycleBinEnabled,
                scope = scope,
                organizeStatuses = organizeStatuses,
                onSaveResults = { values, status ->
                    commitOrganizeResults(
                        values = values,
                        status = status,
                        isMember = isUnlimited,
                        canOrganizeItems = currentCanOrganizeItems.value,
                        onSaveResults = onOrganizeBatch,
                        onOrganizeItemRecorded = onMediaProcessed,
                        onQuotaReached = currentOnQuotaReached.value,
                    )
                },
                onResetResults = onResetResults,
                canOrganizeItems = { currentCanOrganizeItems.value(it) },
                onQuotaReached = { currentOnQuotaReached.value() },
                onOpenRecycleBin = onOpenRecycleBin,
                onViewResults = onOpenAchievements,
            )
        }
    }

    // Changing resetToken throws away the state remembered inside Content and starts the UI
    // fresh, while the strategy above is kept unless its own keys change.
    key(resetToken) {
        // The Boolean result tells the strategy whether the action was accepted. The lambda is
        // rebuilt on each composition, so it always sees the current isUnlimited and callbacks.
        val onAction = { item: MediaItem, action: OrganizeAction ->
            when (action) {
                OrganizeAction.KEEP -> {
                    // Unlimited users skip the per-item quota check; otherwise the latest
                    // canProcessMedia decides, and each accepted item is counted through
                    // onMediaProcessed.
                    if (isUnlimited || currentCanOrganize.value(item)) {
                        onOrganize(item, OrganizeStatus.KEEP)
                        onMediaProcessed(item)
                        true
                    } else {
                        onShowMembershipPrompt(MembershipFeature.DAILY_UNLIMITED)
                        false
                    }
                }

                // Same gating as KEEP. A refused item is neither saved nor counted.
                OrganizeAction.DELETE -> {
                    if (isUnlimited || currentCanOrganize.value(item)) {
                        onOrganize(item, OrganizeStatus.DELETE)
                        onMediaProcessed(item)
                        true
                    } else {
                        onShowMembershipPrompt(MembershipFeature.DAILY_UNLIMITED)
                        false
                    }
                }

                // Compression is gated by isUnlimited alone, and the result comes from
                // onEnqueueCompression with no profile chosen.
                OrganizeAction.COMPRESS -> if (isUnlimited) {
                    // Returns whether the queue accepted the item, so a failed enqueue also
                    // reports false.
                    onEnqueueCompression(listOf(item), null)
                } else {
                    onShowMembershipPrompt(MembershipFeature.VIDEO_COMPRESSION)
                    false
                }
                // Undo is never quota-gated and is never counted through onMediaProcessed.
                OrganizeAction.UNDO -> {
                    onUndo(item)
                    true
                }
            }
        }

        // Content receives photos, the list to show now, while the strategies were built with
        // allPhotos. That list can be wider, since allPhotos defaults to photos only when it is
        // not given.
        strategy.Content(
            photos,
            organized,
            onAction,
            onBack,
        )
    }
}

// Members commit everything; others only the items still within their quota.
private fun commitOrganizeResults(
    values: List<MediaItem>,
    status: OrganizeStatus,
    isMember: Boolean,
    canOrganizeItems: (List<MediaItem>) -> List<MediaItem>,
    onSaveResults: (List<MediaItem>, OrganizeStatus) -> Unit,
    onOrganizeItemRecorded: (MediaItem) -> Unit,
    onQuotaReached: () -> Unit,
): List<MediaItem> {
    // Example: 4 values and a filter that keeps 1 give a prompt, one save of 1 item and one
    // record. Empty values give an empty list with no prompt and no save.
    val commitItems = if (isMember) values else canOrganizeItems(values)
    // Here the prompt comes before the save, the reverse of the order used in onDeleteOriginals.
    if (commitItems.size < values.size) onQuotaReached()
    // A batch that is empty after filtering is never passed to onSaveResults.
    if (commitItems.isNotEmpty()) {
        onSaveResults(commitItems, status)
        commitItems.forEach(onOrganizeItemRecorded)
    }
    // Returns only the committed items, so the caller can tell which ones were accepted.
    return commitItems
}
