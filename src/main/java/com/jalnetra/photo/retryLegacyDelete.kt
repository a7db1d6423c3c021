/*
 * Retries a single legacy deletion. Any result other than `Deleted` is treated as a rejection.
 * Whatever the outcome, the function then removes the queue's head and re-runs the legacy queue
 * processor.
 */
package com.jalnetra.photo

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jalnetra.photo.ui.home.LegacyDeleteResult
import com.jalnetra.photo.ui.home.MediaViewModel
import kotlin.jvm.internal.Ref

suspend fun retryLegacyDelete(
    uri: String,
    vm: MediaViewModel,
    onRejectedUpdated: State<() -> Unit>,
    processLegacyQueueRef: Ref.ObjectRef<() -> Unit>,
    context: Context,
    legacyConfirmed: MutableIntState,
    legacyDeletedAny: MutableState<Boolean>,
    legacyQueue: MutableState<List<String>>,
) {
    // `NeedsConsent` is not relaunched here. It falls into the `else` branch together with
    // `Failed`.
    when (vm.tryLegacyDelete(uri)) {
        LegacyDeleteResult.Deleted -> {
            vm.finalizePermanentDelete(listOf(uri))
            legacyConfirmed.intValue++
            legacyDeletedAny.value = true
        }
        else -> {
            Toast.makeText(context, "未能删除该文件", Toast.LENGTH_SHORT).show()
            onRejectedUpdated.value.invoke()
        }
    }
    // Runs on both outcomes and removes the head unconditionally, so `uri` is expected to be the
    // first entry in the queue.
    legacyQueue.value = legacyQueue.value.drop(1)
    // The queue processor is assigned late; reading it unassigned is an error
    (processLegacyQueueRef.element
        ?: throw UninitializedPropertyAccessException("lateinit property processLegacyQueue has not been initialized"))
        .invoke()
}
