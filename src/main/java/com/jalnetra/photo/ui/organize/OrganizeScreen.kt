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

@Composable
fun OrganizeScreen(
    task: OrganizeTask,
    groupKey: Int = 0,
    items: List<MediaItem>,
    scope: OrganizeScope = OrganizeScope.Fixed(task.title, items.mapTo(mutableSetOf()) { it.uri.toString() }),
    candidates: List<MediaItem> = items,
    organizedUris: Set<String>,
    statuses: Map<String, OrganizeStatus> = emptyMap(),
    skippedUris: Set<String> = emptySet(),
    isMember: Boolean = true,
    autoAdvance: Boolean = true,
    similarListState: LazyListState = rememberLazyListState(),
    videoListState: LazyListState = rememberLazyListState(),
    onItemSelected: (MediaItem) -> Unit = {},
    onSaveResult: (MediaItem, OrganizeStatus) -> Unit,
    onUndo: (MediaItem) -> Unit = {},
    onSaveResults: (List<MediaItem>, OrganizeStatus) -> Unit = { _, _ -> },
    onConfirm: (List<MediaItem>, () -> Unit) -> Unit = { _, commit -> commit() },
    videoTasks: List<VideoCompressionTaskEntity> = emptyList(),
    compressionHistory: List<CompressionHistoryEntity> = emptyList(),
    limit: Int = 200,
    onProgress: (Int) -> Unit = {},
    canCompress: (List<MediaItem>, CompressionProfile?) -> Boolean = { _, _ -> true },
    onCompressStart: (String) -> Unit = {},
    onCompressDone: (String) -> Unit = {},
    onBatchDone: () -> Unit = {},
    requestPermission: (String, (Boolean) -> Unit) -> Unit = { _, callback -> callback(false) },
    onDeleteItems: (List<MediaItem>) -> Unit = {},
    onRestoreItems: (List<MediaItem>) -> Unit = {},
    onUndoAll: () -> Unit = {},
    onMarkOrganized: (List<String>) -> Unit = {},
    onMembershipResult: (Boolean) -> Unit = {},
    isLoggedIn: Boolean = true,
    onLimitReached: () -> Unit = {},
    similarityState: SimilarityIndexState = SimilarityIndexState(),
    allowSimilar: Boolean = true,
    similarLimit: Int = 0,
    onSimilarReady: () -> Unit = {},
    onSimilarDone: () -> Unit = {},
    isUnlimited: Boolean = false,
    canOrganize: (MediaItem) -> Boolean = { true },
    canOrganizeItems: (List<MediaItem>) -> List<MediaItem> = { it },
    onOrganizeItemRecorded: (MediaItem) -> Unit = {},
    onMembershipRequired: (MembershipFeature) -> Unit = {},
    onSwipeEnd: () -> Unit = {},
    onSwipeCancel: () -> Unit = {},
    onClose: () -> Unit,
) {
    // These holders let lambdas inside the remembered strategy call the newest quota checks
    // without adding them as remember keys, so a new lambda each recomposition does not rebuild
    // the strategy.
    val currentCanOrganizeItems = rememberUpdatedState(canOrganizeItems)
    val currentCanOrganize = rememberUpdatedState(canOrganize)
    // One stable holder for the daily-limit prompt, shared by every quota path below.
    val currentOnQuotaReached = rememberUpdatedState { onMembershipRequired(MembershipFeature.DAILY_UNLIMITED) }
    // Only the values listed here rebuild the strategy; callbacks passed straight through
    // (onDeleteItems, onSaveResults and the rest) keep whatever instance was current when it was
    // last built.
    val strategy = remember(
        task,
        scope,
        candidates,
        similarityState,
        videoTasks,
        compressionHistory,
        skippedUris,
        statuses,
        similarListState,
        videoListState,
        limit,
        isMember,
        autoAdvance,
        allowSimilar,
        similarLimit,
        isUnlimited,
        isLoggedIn,
    ) {
        when (task) {
            OrganizeTask.SimilarPhoto -> SimilarPhotoStrategy(
                gridState = similarListState,
                similarityState = similarityState,
                allowSimilar = allowSimilar,
                similarLimit = similarLimit,
                onSimilarReady = onSimilarReady,
                onSimilarDone = onSimilarDone,
                onDeleteItems = onDeleteItems,
                onRestoreItems = onRestoreItems,
                onUndoAll = onUndoAll,
                isMember = isUnlimited,
                onMembershipRequired = { onMembershipRequired(MembershipFeature.SIMILAR_PHOTO) },
                deletedUris = statuses.filterValues { it == OrganizeStatus.DELETE }.keys,
                onMarkOrganized = onMarkOrganized,
                onMembershipResult = onMembershipResult,
                candidateItems = candidates,
                isLoggedIn = isLoggedIn,
                onLimitReached = onLimitReached,
            )
            OrganizeTask.BigVideo -> BigVideoStrategy(
                gridState = videoListState,
                compressionTasks = videoTasks,
                compressionHistory = compressionHistory,
                limit = limit,
                autoAdvance = autoAdvance,
                deletedUris = statuses.filterValues { it == OrganizeStatus.DELETE }.keys,
                onProgress = onProgress,
                canCompress = canCompress,
                onCompressStart = onCompressStart,
                onCompressDone = onCompressDone,
                onBatchDone = onBatchDone,
                requestPermission = requestPermission,
                onDeleteItems = { targets ->
                    val commitItems = if (isUnlimited) targets else currentCanOrganizeItems.value(targets)
                    if (commitItems.isNotEmpty()) {
                        onSaveResults(commitItems, OrganizeStatus.DELETE)
                        commitItems.forEach(onOrganizeItemRecorded)
                    }
                    if (commitItems.size < targets.size) {
                        // Fires after saving, once per call, when the quota cut off at least one
                        // target.
                        currentOnQuotaReached.value()
                    }
                    commitItems
                },
                skippedUris = skippedUris,
                onItemSelected = onItemSelected,
                isMember = isUnlimited,
                onMembershipRequired = { onMembershipRequired(MembershipFeature.VIDEO_COMPRESSION) },
            )
            OrganizeTask.Swipe -> SwipeStrategy(
                items = candidates,
                skippedUris = skippedUris,
                onItemSelected = onItemSelected,
                isMember = isMember,
                autoAdvance = autoAdvance,
                scope = scope,
                statuses = statuses,
                onSaveResults = { values, status ->
                    commitOrganizeResults(
                        values = values,
                        status = status,
                        isMember = isUnlimited,
                        canOrganizeItems = currentCanOrganizeItems.value,
                        onSaveResults = onSaveResults,
                        onOrganizeItemRecorded = onOrganizeItemRecorded,
                        onQuotaReached = currentOnQuotaReached.value,
                    )
                },
                onConfirm = onConfirm,
                canOrganizeItems = { currentCanOrganizeItems.value(it) },
                onQuotaReached = { currentOnQuotaReached.value() },
                onSwipeEnd = onSwipeEnd,
                onSwipeCancel = onSwipeCancel,
            )
            OrganizeTask.VideoSwipe -> VideoSwipeStrategy(
                items = candidates,
                skippedUris = skippedUris,
                onItemSelected = onItemSelected,
                isMember = isMember,
                autoAdvance = autoAdvance,
                scope = scope,
                statuses = statuses,
                onSaveResults = { values, status ->
                    commitOrganizeResults(
                        values = values,
                        status = status,
                        isMember = isUnlimited,
                        canOrganizeItems = currentCanOrganizeItems.value,
                        onSaveResults = onSaveResults,
                        onOrganizeItemRecorded = onOrganizeItemRecorded,
                        onQuotaReached = currentOnQuotaReached.value,
                    )
                },
                onConfirm = onConfirm,
                canOrganizeItems = { currentCanOrganizeItems.value(it) },
                onQuotaReached = { currentOnQuotaReached.value() },
                onSwipeEnd = onSwipeEnd,
                onSwipeCancel = onSwipeCancel,
            )
        }
    }

    // Changing groupKey throws away the state remembered inside Content and starts the UI fresh,
    // while the strategy above is kept unless its own keys change.
    key(groupKey) {
        // Returns true only when the action was accepted; false tells the strategy the item was
        // not committed and the user was sent to a membership prompt.
        val onAction = { item: MediaItem, action: OrganizeAction ->
            when (action) {
                OrganizeAction.KEEP -> {
                    // Unlimited users skip the per-item quota check; otherwise the latest
                    // canOrganize decides, and each accepted item is counted through
                    // onOrganizeItemRecorded.
                    if (isUnlimited || currentCanOrganize.value(item)) {
                        onSaveResult(item, OrganizeStatus.KEEP)
                        onOrganizeItemRecorded(item)
                        true
                    } else {
                        onMembershipRequired(MembershipFeature.DAILY_UNLIMITED)
                        false
                    }
                }

                OrganizeAction.DELETE -> {
                    if (isUnlimited || currentCanOrganize.value(item)) {
                        onSaveResult(item, OrganizeStatus.DELETE)
                        onOrganizeItemRecorded(item)
                        true
                    } else {
                        onMembershipRequired(MembershipFeature.DAILY_UNLIMITED)
                        false
                    }
                }

                // Compression is gated by isUnlimited alone, and the result comes from canCompress
                // with no profile chosen.
                OrganizeAction.COMPRESS -> if (isUnlimited) {
                    canCompress(listOf(item), null)
                } else {
                    onMembershipRequired(MembershipFeature.VIDEO_COMPRESSION)
                    false
                }
                // Undo is always accepted and is neither checked against nor counted toward the
                // quota.
                OrganizeAction.UNDO -> {
                    onUndo(item)
                    true
                }
            }
        }

        strategy.Content(
            items,
            organizedUris,
            onAction,
            onClose,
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
    // With 5 values and quota left for 3, this saves those 3, records each, calls onQuotaReached
    // once and returns the 3.
    val commitItems = if (isMember) values else canOrganizeItems(values)
    // Runs before saving, so the prompt fires even when nothing at all fits the quota.
    if (commitItems.size < values.size) onQuotaReached()
    // An empty list saves nothing and records nothing; with empty values the quota callback does
    // not fire either.
    if (commitItems.isNotEmpty()) {
        onSaveResults(commitItems, status)
        commitItems.forEach(onOrganizeItemRecorded)
    }
    return commitItems
}
