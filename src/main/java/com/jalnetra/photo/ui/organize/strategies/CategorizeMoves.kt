/*
 * Moves media into a chosen folder as part of the categorise flow and records the outcome.
 * movePhotos trims the request to the quota and moves what is allowed. When the system withholds
 * consent, it stores a retry MediaMoveRequest in photoMoveRequest and launches the write request;
 * otherwise it hands off to finishPhotoMove. finishPhotoMove saves the moved items as ALBUM,
 * rewrites their paths in the list, pushes an undo entry and advances the card.
 * commitCategorizeKeep is the tag-only path, and finishMove moves a single item. Busy and dialog
 * flags are MutableStates owned by the caller, and finishPhotoMove and commitCategorizeKeep reset
 * them.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.data.MediaMoveRequest
import com.jalnetra.photo.data.createMediaWriteSender
import com.jalnetra.photo.data.moveMediaItems
import com.jalnetra.photo.data.recordArchived
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeStatus
import com.jalnetra.photo.ui.organize.OrganizeAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 归纳移动：按配额裁剪后改写 relative_path；系统需要写授权时记下待重试请求并拉起授权，
 * 否则交给 [finishPhotoMove] 收尾。
 */
internal suspend fun movePhotos(
    canOrganizeItems: (List<MediaItem>) -> List<MediaItem>,
    onQuotaReached: () -> Unit,
    mediaType: MediaType,
    knownFolderPaths: List<String>,
    context: Context,
    isBusy: MutableState<Boolean>,
    manageMediaPromptHandled: MutableState<Boolean>,
    pendingManageMediaRequest: MutableState<MediaMoveRequest?>,
    showManageMediaDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    movePermissionLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    pendingCategorize: MutableState<PendingCategorize?>,
    onSaveResults: (List<MediaItem>, OrganizeStatus) -> List<MediaItem>,
    isVideo: Boolean,
    history: SnapshotStateList<UndoEntry>,
    showFolderPicker: MutableState<Boolean>,
    showOverview: MutableState<Boolean>,
    items: MutableState<List<MediaItem>>,
    card: MutableState<CardState?>,
    photoMoveRequest: MutableState<MediaMoveRequest?>,
    request: MediaMoveRequest,
) {
    // The quota may drop items; for example, with 5 requested and 3 allowed, onQuotaReached fires
    // and the 3 allowed items are still moved.
    val allowed = canOrganizeItems(request.items)
    if (allowed.size < request.items.size) onQuotaReached()
    // When nothing is allowed, only the busy and pending flags are cleared; the dialogs stay as
    // they are.
    if (allowed.isEmpty()) {
        isBusy.value = false
        pendingCategorize.value = null
        return
    }
    val result = moveMediaItems(context, allowed, request.targetPath, knownFolderPaths)
    // Merges items moved in earlier rounds with this round's, keeping the first copy per URI
    // string, so a retry after consent does not count an item twice.
    val moved = (request.alreadyMoved + result.moved).distinctBy { it.uri.toString() }
    // Items the system refused without consent are retried after the write request.
    val sender = result.permissionSender
        ?: result.blocked.takeIf { it.isNotEmpty() }?.let { blocked -> createMediaWriteSender(context, blocked.map { it.uri }) }
    if (sender != null) {
        // Only the blocked items are kept for retry, along with everything moved so far; isBusy is
        // left true while the consent request is pending.
        photoMoveRequest.value = MediaMoveRequest(result.blocked, request.targetPath, moved)
        movePermissionLauncher.launch(IntentSenderRequest.Builder(sender).build())
        return
    }
    finishPhotoMove(
        request, moved, isVideo, history, context, items, card, showFolderPicker, showOverview,
        pendingCategorize, isBusy, onSaveResults, scope, mediaType,
    )
}

/** 移动收尾：记归纳结果（并计入成就归纳）、更新路径、压入可撤销记录并前进到下一张。 */
internal fun finishPhotoMove(
    request: MediaMoveRequest,
    moved: List<MediaItem>,
    isVideo: Boolean,
    history: SnapshotStateList<UndoEntry>,
    context: Context,
    itemsState: MutableState<List<MediaItem>>,
    card: MutableState<CardState?>,
    showFolderPicker: MutableState<Boolean>,
    showOverview: MutableState<Boolean>,
    pendingCategorize: MutableState<PendingCategorize?>,
    categorizeBusy: MutableState<Boolean>,
    onSaveResults: (List<MediaItem>, OrganizeStatus) -> List<MediaItem>,
    scope: CoroutineScope,
    mediaType: MediaType,
) {
    val pending = pendingCategorize.value
    if (moved.isNotEmpty()) {
        // The target is remembered per mediaType, and only when something actually moved.
        AlbumFolderStore.setLastTarget(context, request.targetPath, mediaType)
        onSaveResults(moved, OrganizeStatus.ALBUM)
        // Archive recording runs in the scope and is not awaited, so the steps below go ahead
        // before it finishes.
        scope.launch { recordArchived(context.applicationContext, moved.map { it.uri.toString() }) }
        val movedUris = moved.mapTo(HashSet()) { it.uri.toString() }
        // Rewrites relativePath in the in-memory list, so moved items show their new folder
        // without reloading.
        itemsState.value = itemsState.value.map { if (it.uri.toString() in movedUris) it.copy(relativePath = request.targetPath) else it }
        // Undo restores each URI to its path from pendingCategorize's originalPaths, falling back
        // to the item's own relativePath. The index defaults to 0 when there is no card.
        history.add(
            UndoEntry(
                index = card.value?.index ?: 0,
                direction = SwipeDirection.DOWN,
                restoreMoves = moved.map { it.uri.toString() to (pending?.originalPaths?.get(it.uri.toString()) ?: it.relativePath) },
                restoreTags = pending?.previousTags.orEmpty(),
            ),
        )
        // Advances one card and resets the offset to 0f; if there is no card state, it stays null.
        card.value = card.value?.let { CardState(it.index + 1, 0f) }
    } else {
        Toast.makeText(context, "归纳失败，请重试", Toast.LENGTH_SHORT).show()
    }
    // These four flags are cleared on both success and failure, so the picker and overview always
    // close.
    categorizeBusy.value = false
    pendingCategorize.value = null
    showFolderPicker.value = false
    showOverview.value = false
}

/** 只打标签、不移动：记为保留并压入可撤销记录（恢复原标签）。 */
internal fun commitCategorizeKeep(
    onSaveResults: (List<MediaItem>, OrganizeStatus) -> List<MediaItem>,
    isVideo: Boolean,
    history: SnapshotStateList<UndoEntry>,
    context: Context,
    showFolderPicker: MutableState<Boolean>,
    categorizeBusy: MutableState<Boolean>,
    showOverview: MutableState<Boolean>,
    items: MutableState<List<MediaItem>>,
    card: MutableState<CardState?>,
    batch: List<MediaItem>,
    tags: List<String>,
    previousTags: Map<String, List<String>>,
) {
    // The undo entry is recorded and the card advances only if saving returned at least one item;
    // the flags below are cleared either way.
    if (onSaveResults(batch, OrganizeStatus.KEEP).isNotEmpty()) {
        history.add(UndoEntry(card.value?.index ?: 0, SwipeDirection.DOWN, restoreTags = previousTags))
        card.value = card.value?.let { CardState(it.index + 1, 0f) }
    }
    categorizeBusy.value = false
    showFolderPicker.value = false
    showOverview.value = false
}

/** 写授权后的单项移动收尾：配额内才移动，成功后按保留提交并前进。 */
internal suspend fun finishMove(
    canOrganizeItems: (List<MediaItem>) -> List<MediaItem>,
    onQuotaReached: () -> Unit,
    knownFolderPaths: List<String>,
    onAction: (MediaItem, OrganizeAction) -> Boolean,
    context: Context,
    card: MutableState<CardState?>,
    item: MediaItem,
    targetFolder: String,
) {
    // When the single item is over quota, this returns after the callback without moving anything
    // or showing a toast.
    if (canOrganizeItems(listOf(item)).isEmpty()) {
        onQuotaReached()
        return
    }
    val result = moveMediaItems(context, listOf(item), targetFolder, knownFolderPaths)
    // The card advances only if the move worked and onAction accepted KEEP; a move followed by a
    // rejected KEEP neither advances nor shows a toast.
    if (result.moved.isNotEmpty() && onAction(item, OrganizeAction.KEEP)) {
        card.value = card.value?.let { CardState(it.index + 1, 0f) }
    } else if (result.moved.isEmpty()) {
        Toast.makeText(context, "归纳失败，请重试", Toast.LENGTH_SHORT).show()
    }
}
