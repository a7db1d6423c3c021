/*
 * Moves either a whole folder or a set of items through the data layer, then either parks the
 * blocked remainder for a write-permission prompt or completes the move and resets the album
 * state. Items moved in earlier rounds travel in alreadyMoved, so completion sees every moved
 * item, not only this round's. Passing a parked request back in with retry = true continues the
 * move where it stopped. The folder path wins when both requests are given. The prompt path leaves
 * busy set, while the item, empty and error paths clear it here.
 */
package com.jalnetra.photo.ui.album

import android.content.Context
import android.widget.Toast

import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.jalnetra.photo.data.MediaMoveRequest
import com.jalnetra.photo.data.moveMediaItems
import com.jalnetra.photo.data.remapMediaFolders
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType

/**
 * Runs one round of a move. A folder move needs both folder and folderSource; otherwise items is
 * used. Blocked items are either parked for a permission prompt or the move is settled. retry marks
 * the round after a prompt.
 */
internal suspend fun moveFolderOrItems(
    folder: MediaMoveRequest?,
    folderSource: ManagedFolder?,
    context: Context,
    sourceFolders: List<String>,
    items: MediaMoveRequest?,
    onMediaMoved: () -> Unit,
    pendingFolderMove: MutableState<MediaMoveRequest?>,
    pendingItemsMove: MutableState<MediaMoveRequest?>,
    pendingDeleteRequest: MutableState<IntentSenderRequest?>,
    folderType: MutableState<MediaType>,
    deleteAfterMove: MutableState<Boolean>,
    folderToMove: MutableState<ManagedFolder?>,
    busy: MutableState<Boolean>,
    moveToken: MutableIntState,
    categorizeItems: MutableState<List<MediaItem>>,
    retry: Boolean = false,
) {
    // Any exception from the data layer ends the round in the catch below.
    try {
        if (folder != null && folderSource != null) {
            val result = remapMediaFolders(
                context = context,
                items = folder.items,
                source = folderSource.path,
                target = folder.targetPath,
                sourceFolders = sourceFolders,
            )
            // Adds this round's moves to earlier ones, e.g. 3 already moved plus 2 now gives 5.
            val pre = folder.alreadyMoved + result.moved
            val deleteIntentSender = writePermissionSender(context, result.blocked, result.permissionSender)
            val blockedUris = result.blocked.map { it.uri }.toSet()
            // Comparing URI sets ignores order and duplicates.
            val itemUris = folder.items.map { it.uri }.toSet()
            // After a prompt, no new one when every requested item is still blocked
            val retryBlockedFolder = retry && blockedUris == itemUris
            // With 4 requested and all 4 still blocked after a prompt, the move settles rather
            // than prompting again; with 2 of 4 blocked it prompts for those 2. A null sender also
            // settles even when items are blocked.
            if (result.blocked.isNotEmpty() && deleteIntentSender != null && !retryBlockedFolder) {
                // Only the blocked items are queued, keeping the target and the running moved
                // list.
                pendingFolderMove.value = MediaMoveRequest(
                    items = result.blocked,
                    targetPath = folder.targetPath,
                    alreadyMoved = pre,
                )
                pendingDeleteRequest.value =
                    IntentSenderRequest.Builder(deleteIntentSender).build()
            } else {
                // Settles with the combined moved list and any error message from the remap.
                settleFolderMove(
                    context = context,
                    onMediaMoved = onMediaMoved,
                    folderType = folderType,
                    deleteAfterMove = deleteAfterMove,
                    folderToMove = folderToMove,
                    busy = busy,
                    moveToken = moveToken,
                    sourceFolder = folderSource,
                    targetPath = folder.targetPath,
                    moved = pre,
                    error = result.errorMessage,
                )
            }
        } else if (items != null) {
            // Same flow as the folder path; this result's error message is not read.
            val result = moveMediaItems(context, items.items, items.targetPath, sourceFolders)
            val pre = items.alreadyMoved + result.moved
            val deleteIntentSender = writePermissionSender(context, result.blocked, result.permissionSender)
            val blockedUris = result.blocked.map { it.uri }.toSet()
            val itemUris = items.items.map { it.uri }.toSet()
            // After a prompt, no new one when every requested item is still blocked
            val retryBlockedFolder = retry && blockedUris == itemUris
            if (result.blocked.isNotEmpty() && deleteIntentSender != null && !retryBlockedFolder) {
                pendingItemsMove.value = MediaMoveRequest(
                    items = result.blocked,
                    targetPath = items.targetPath,
                    alreadyMoved = pre,
                )
                pendingDeleteRequest.value =
                    IntentSenderRequest.Builder(deleteIntentSender).build()
            } else {
                // Gets the moved list from every round, not just this one.
                finishItemsMove(
                    context = context,
                    type = folderType.value,
                    targetPath = items.targetPath,
                    moved = pre,
                )
                // No refresh callback when nothing moved in any round.
                if (pre.isNotEmpty()) onMediaMoved()
                categorizeItems.value = emptyList()
                busy.value = false
                // Bumping the counter gives anything keyed on it a new value once the move
                // finishes.
                moveToken.intValue++
            }
        } else {
            // Neither request is usable, so only the busy flag is released.
            busy.value = false
        }
    } catch (e: Exception) {
        // Falls back to the exception's class name when it has no message.
        busy.value = false
        Toast.makeText(
            context,
            "移动失败：${e.message ?: e.javaClass.simpleName}",
            Toast.LENGTH_LONG,
        ).show()
    }
}
