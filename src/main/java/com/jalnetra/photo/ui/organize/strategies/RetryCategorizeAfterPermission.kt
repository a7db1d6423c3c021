/*
 * Retries a photo move after the user grants permission. The request's items are moved again,
 * items moved before the grant are merged with the new successes, and the combined list goes to
 * finishPhotoMove together with all UI state and history for cleanup. Blocked items and any error
 * message are only logged here.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.MediaMoveRequest
import com.jalnetra.photo.data.moveMediaItems
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeStatus
import kotlinx.coroutines.CoroutineScope

/**
 * 照片在系统授权后重试移动：重新调用 [moveMediaItems]，合并 [MediaMoveRequest.alreadyMoved]
 * （按 uri 去重），再交给 [finishPhotoMove] 收尾。
 *
 * 触发者（异步）：移动权限申请回调中启动的协程。
 */
internal suspend fun retryCategorizeAfterPermission(
    request: MediaMoveRequest,
    knownFolderPaths: List<String>,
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
    // Moves the request's full item list to its target path, with knownFolderPaths passed through
    // to the mover.
    val result = moveMediaItems(context, request.items, request.targetPath, knownFolderPaths)
    AppLogger.log(
        "Categorize",
        "授权后重试 moved=${result.moved.size}, blocked=${result.blocked.size}, error=${result.errorMessage}",
    )
    // Deduplicating by uri string counts an item found in both lists once, keeping
    // first-occurrence order. For example, alreadyMoved [a, b] plus moved [b, c] gives [a, b, c].
    val union = (request.alreadyMoved + result.moved).distinctBy { it.uri.toString() }
    finishPhotoMove(
        request = request,
        moved = union,
        isVideo = isVideo,
        history = history,
        context = context,
        itemsState = itemsState,
        card = card,
        showFolderPicker = showFolderPicker,
        showOverview = showOverview,
        pendingCategorize = pendingCategorize,
        categorizeBusy = categorizeBusy,
        onSaveResults = onSaveResults,
        scope = scope,
        mediaType = mediaType,
    )
}
