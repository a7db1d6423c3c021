/*
 * Runs the deletion of selected media items from a Compose screen and provides helpers for
 * deleting a row, checking which items no longer exist after confirmation, and building MediaStore
 * delete requests. The start lambda blocks overlapping runs and launches runSimilarityDelete in
 * the composition's coroutine scope. requestConfirmation stores a CompletableDeferred in
 * pendingResult, and the activity-result launcher completes it when the system dialog returns.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.domain.MediaItem
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.content.IntentSender
import com.jalnetra.photo.data.SystemDeleteQueue
import com.jalnetra.photo.data.SystemDeleteStep
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * busy is read from isRunning when this object is built. start does nothing while a run is active
 * or when the list is empty.
 */
internal class SimilarityDeleteController(
    val busy: Boolean,
    val start: (List<MediaItem>) -> Unit,
)

/**
 * Returns the resolver's count of affected rows, so 0 means nothing matched the URI.
 */
internal fun deletePhoto(context: Context, photo: MediaItem): Int =
    context.contentResolver.delete(photo.uri, null, null)

/** 回查批次中已不存在（查询无行）的条目；查询失败时视为仍存在。 */
internal fun missingAfterConfirm(batch: List<MediaItem>, context: Context): List<MediaItem> =
    batch.filter {
        /**
         * A null cursor also yields false, so an item counts as missing only when the query
         * succeeds and returns no rows.
         */
        runCatching {
            context.contentResolver
                .query(it.uri, arrayOf(MediaStore.Images.Media._ID), null, null, null)
                ?.use { cursor -> !cursor.moveToFirst() } ?: false
        }.getOrDefault(false)
    }

/** 为待删 URI 构造下一步系统删除请求。 */
internal fun nextDeleteStep(
    pending: List<String>,
    context: Context,
): SystemDeleteStep<IntentSender> =
    SystemDeleteQueue.next(pending) { urisToDelete ->
        MediaStore.createDeleteRequest(
            context.contentResolver,
            urisToDelete.map(Uri::parse),
        ).intentSender
    }

@Composable
internal fun rememberSimilarityDeleteController(
    onBatchDeleted: suspend (List<String>) -> Unit,
    onFilesDeleted: (List<String>) -> Unit,
    onRunningChanged: (Boolean) -> Unit,
    onComplete: (SimilarityDeleteResult) -> Unit,
): SimilarityDeleteController {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holding the callbacks in State lets a run that is already in progress call the lambdas from
    // the latest recomposition, not the ones captured at launch.
    val latestOnFilesDeleted = rememberUpdatedState(onFilesDeleted)
    val latestOnBatchDeleted = rememberUpdatedState(onBatchDeleted)
    val latestOnRunningChanged = rememberUpdatedState(onRunningChanged)
    val latestOnComplete = rememberUpdatedState(onComplete)
    val isRunning = remember { mutableStateOf(false) }
    // Holds at most one outstanding confirmation, which the launcher callback completes.
    val pendingResult = remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    // Completes the pending confirmation request with whether the user accepted it.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartIntentSenderForResult(),
    ) { result: ActivityResult ->
        pendingResult.value?.complete(result.resultCode == android.app.Activity.RESULT_OK)
    }
    // The State holders keep the same identity across recompositions, so the lambda is rebuilt
    // only when scope, context or launcher changes.
    val onSelected = remember(
        scope,
        latestOnRunningChanged,
        context,
        launcher,
        latestOnBatchDeleted,
        latestOnFilesDeleted,
        latestOnComplete,
    ) {
        { targets: List<MediaItem> ->
            if (!isRunning.value && targets.isNotEmpty()) {
                // This is set before the launch, so a second call rejects immediately, even before
                // the coroutine runs.
                isRunning.value = true
                // UNDISPATCHED runs the body on the calling thread until its first suspension.
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    runSimilarityDelete(
                        targets,
                        context,
                        latestOnRunningChanged,
                        launcher,
                        pendingResult,
                        latestOnBatchDeleted,
                        latestOnFilesDeleted,
                        isRunning,
                        latestOnComplete,
                    )
                }
            }
            Unit
        }
    }
    return SimilarityDeleteController(
        busy = isRunning.value,
        start = onSelected,
    )
}

// Shows the system confirmation for the sender and suspends until the user answers.
internal suspend fun requestConfirmation(
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    pendingResult: MutableState<CompletableDeferred<Boolean>?>,
    sender: IntentSender,
): Boolean {
    val deferred = CompletableDeferred<Boolean>()
    // The deferred is published before the launch, so the result callback always finds it.
    pendingResult.value = deferred
    return try {
        launcher.launch(IntentSenderRequest.Builder(sender).build())
        // A dismissed dialog returns a result code other than RESULT_OK, so the await yields
        // false.
        deferred.await()
    } finally {
        // This also clears the deferred on cancellation, so a result that arrives late completes
        // nothing.
        pendingResult.value = null
    }
}
