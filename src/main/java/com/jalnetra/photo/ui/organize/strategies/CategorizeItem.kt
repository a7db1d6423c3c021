/*
 * Moves one media item into a target folder as a categorize action. It first reads the item's
 * current tag names and stores them, with its original relative path, in pendingCategorize. It
 * then calls movePhotos with a one-item request and the shared UI state, including that same
 * pendingCategorize holder. If any step throws, the busy flag and the pending snapshot are
 * cleared.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.Context
import android.widget.Toast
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
import java.util.concurrent.CancellationException

// 对当前项执行归纳：读取已有标签作为快照，再发起移动请求；失败时释放忙碌状态并提示。
private suspend fun categorizeItem(
    current: MediaItem,
    context: Context,
    target: String,
    pendingCategorize: MutableState<PendingCategorize?>,
    canOrganizeItems: (List<MediaItem>) -> List<MediaItem>,
    onQuotaReached: () -> Unit,
    mediaType: MediaType,
    knownFolderPaths: List<String>,
    categorizeBusy: MutableState<Boolean>,
    manageMediaPromptHandled: MutableState<Boolean>,
    pendingManageMediaRequest: MutableState<MediaMoveRequest?>,
    showManageMediaDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    movePermissionLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    onSaveResults: (List<MediaItem>, OrganizeStatus) -> List<MediaItem>,
    isVideo: Boolean,
    history: SnapshotStateList<UndoEntry>,
    showFolderPicker: MutableState<Boolean>,
    showOverview: MutableState<Boolean>,
    items: MutableState<List<MediaItem>>,
    card: MutableState<CardState?>,
    photoMoveRequest: MutableState<MediaMoveRequest?>,
) {
    try {
        val uriStr = current.uri.toString()
        // Tags are fetched for a one-element list of URI strings. The returned map is looked up by
        // that same string.
        val tagMap = MediaTagStore.tagsFor(context, listOf(uriStr))
        // An untagged or unknown item yields an empty list, so tags and previousTags both hold
        // empty lists rather than null.
        val existing = (tagMap[uriStr] ?: emptyList()).map { it.name }
        // This is set before movePhotos runs, so the move flow is handed an already-filled
        // snapshot keyed by the item's URI string.
        pendingCategorize.value = PendingCategorize(
            tags = existing,
            previousTags = mapOf(uriStr to existing),
            originalPaths = mapOf(uriStr to current.relativePath),
        )
        // The request wraps only `current`, so this is always a batch of one moving to `target`.
        movePhotos(
            canOrganizeItems = canOrganizeItems,
            onQuotaReached = onQuotaReached,
            mediaType = mediaType,
            knownFolderPaths = knownFolderPaths,
            context = context,
            isBusy = categorizeBusy,
            manageMediaPromptHandled = manageMediaPromptHandled,
            pendingManageMediaRequest = pendingManageMediaRequest,
            showManageMediaDialog = showManageMediaDialog,
            scope = scope,
            movePermissionLauncher = movePermissionLauncher,
            pendingCategorize = pendingCategorize,
            onSaveResults = onSaveResults,
            isVideo = isVideo,
            history = history,
            showFolderPicker = showFolderPicker,
            showOverview = showOverview,
            items = items,
            card = card,
            photoMoveRequest = photoMoveRequest,
            request = MediaMoveRequest(items = listOf(current), targetPath = target),
        )
    } catch (e: CancellationException) {
        // This catch must stay ahead of the Exception catch. CancellationException extends
        // IllegalStateException, and coroutine cancellation uses this JVM type, so it would
        // otherwise be swallowed and show a toast.
        categorizeBusy.value = false
        pendingCategorize.value = null
        // Rethrowing lets cancellation keep propagating once the state has been reset.
        throw e
    } catch (e: Exception) {
        // Other failures are not rethrown. The state is reset so the UI is no longer stuck busy,
        // and the user gets a short retry toast.
        categorizeBusy.value = false
        pendingCategorize.value = null
        Toast.makeText(context, "归纳失败，请重试", Toast.LENGTH_SHORT).show()
    }
}
