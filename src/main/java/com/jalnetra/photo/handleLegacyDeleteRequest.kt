/*
 * Processes one URI from the legacy delete queue by asking the view model to delete it and
 * branching on the three possible results. A successful or failed attempt removes the queue's head
 * and re-runs the queue processor, which is reached through a reference assigned later, so
 * processing continues with the next entry. A consent result instead records the pending URI and
 * launches the system consent request, leaving the queue paused.
 */
package com.jalnetra.photo

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jalnetra.photo.ui.home.LegacyDeleteResult
import com.jalnetra.photo.ui.home.MediaViewModel
import kotlin.jvm.internal.Ref

suspend fun handleLegacyDeleteRequest(
    vm: MediaViewModel,
    uri: String,
    processLegacyQueueRef: Ref.ObjectRef<() -> Unit>,
    legacyLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    context: Context,
    legacyConfirmed: MutableIntState,
    legacyDeletedAny: MutableState<Boolean>,
    legacyQueue: MutableState<List<String>>,
    legacyActionId: MutableState<String?>,
    legacyAwaiting: MutableState<String?>,
    onRejectedUpdated: State<() -> Unit>,
) {
    // The `when` below covers `Deleted`, `NeedsConsent` and `Failed`, which are the only results
    // this function handles.
    val result = vm.tryLegacyDelete(uri)
    when (result) {
        LegacyDeleteResult.Deleted -> {
            vm.finalizePermanentDelete(listOf(uri))
            // Counts one confirmed deletion and flags that the batch deleted at least one file.
            // The `drop(1)` that follows removes the head without checking it, so `uri` is
            // expected to be the queue's first entry.
            legacyConfirmed.intValue++
            legacyDeletedAny.value = true
            legacyQueue.value = legacyQueue.value.drop(1)
            // The queue processor is assigned late; reading it unassigned is an error
            (processLegacyQueueRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property processLegacyQueue has not been initialized"))
                .invoke()
        }
        is LegacyDeleteResult.NeedsConsent -> {
            // `remaining` still includes this URI, because this branch does not shorten the queue.
            AppLogger.event(
                "SystemDelete",
                "permission_request",
                "start",
                legacyActionId.value,
                mapOf(
                    "batchSize" to 1,
                    "remaining" to legacyQueue.value.size,
                    "sdk" to Build.VERSION.SDK_INT
                )
            )
            // Records which URI is waiting for consent before the request is launched. The queue
            // is not shortened and its processor is not re-invoked here, so processing stays
            // paused on this entry.
            legacyAwaiting.value = uri
            legacyLauncher.launch(IntentSenderRequest.Builder(result.intentSender).build())
        }
        is LegacyDeleteResult.Failed -> {
            AppLogger.event(
                "SystemDelete",
                "permanent_delete",
                "failure",
                legacyActionId.value,
                mapOf(
                    "error" to "legacy_delete_failed",
                    "message" to result.message as Any?
                )
            )
            // Uses a fixed fallback text when the failure carries no message of its own.
            Toast.makeText(context, result.message ?: "删除失败", Toast.LENGTH_SHORT).show()
            // The failed URI is reported through the latest rejection callback. It is then
            // skipped, so the next entry can still be attempted.
            onRejectedUpdated.value.invoke()
            legacyQueue.value = legacyQueue.value.drop(1)
            (processLegacyQueueRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property processLegacyQueue has not been initialized"))
                .invoke()
        }
    }
}
