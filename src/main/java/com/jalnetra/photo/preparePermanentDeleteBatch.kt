/*
 * Starts or extends a permanent-delete batch, routing the URIs to the modern queue on API 30 (R)
 * and above, or to the legacy queue below that. When no action id is set, a new batch begins: it
 * gets an id, counters are reset, the start time is stored and a start event is logged. A call
 * made while an id is already set only merges its URIs into the queue. Either way, the matching
 * queue processor is invoked afterwards through its late-assigned reference.
 */
package com.jalnetra.photo

import android.os.Build
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.ui.home.MediaViewModel
import kotlin.jvm.internal.Ref

suspend fun preparePermanentDeleteBatch(
    vm: MediaViewModel,
    distinctUris: List<String>,
    processModernQueueRef: Ref.ObjectRef<() -> Unit>,
    processLegacyQueueRef: Ref.ObjectRef<() -> Unit>,
    modernActionId: MutableState<String?>,
    modernRequested: MutableIntState,
    modernConfirmed: MutableIntState,
    modernStartedAt: MutableLongState,
    modernQueue: MutableState<List<String>>,
    legacyActionId: MutableState<String?>,
    legacyRequested: MutableIntState,
    legacyConfirmed: MutableIntState,
    legacyStartedAt: MutableLongState,
    legacyQueue: MutableState<List<String>>,
) {
    vm.preparePermanentDelete(distinctUris)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // A null action id means no modern batch is in progress. Only that first call sets
        // `requested`. For example, a first call with 3 URIs sets it to 3, and a second call with
        // 2 more while the id is still set leaves it at 3 even though the queue grows.
        if (modernActionId.value == null) {
            modernActionId.value = AppLogger.newActionId("del")
            modernRequested.intValue = distinctUris.size
            modernConfirmed.intValue = 0
            modernStartedAt.longValue = System.currentTimeMillis()
            AppLogger.event(
                "SystemDelete",
                "permanent_delete",
                "start",
                modernActionId.value,
                mapOf(
                    "requested" to distinctUris.size,
                    "sdk" to Build.VERSION.SDK_INT
                )
            )
        }
        // Appends new URIs after those already queued and drops duplicates while keeping the first
        // occurrence. For example, `[a, b]` plus `[b, c]` gives `[a, b, c]`.
        modernQueue.value = (modernQueue.value + distinctUris).distinct()
        // The queue processors are assigned late; reading one unassigned is an error
        (processModernQueueRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property processModernQueue has not been initialized"))
            .invoke()
    } else {
        // The legacy path follows the same rules for starting a batch and merging URIs as the
        // modern path above.
        if (legacyActionId.value == null) {
            legacyActionId.value = AppLogger.newActionId("del")
            legacyRequested.intValue = distinctUris.size
            legacyConfirmed.intValue = 0
            legacyStartedAt.longValue = System.currentTimeMillis()
            AppLogger.event(
                "SystemDelete",
                "permanent_delete",
                "start",
                legacyActionId.value,
                mapOf(
                    "requested" to distinctUris.size,
                    "sdk" to Build.VERSION.SDK_INT
                )
            )
        }
        legacyQueue.value = (legacyQueue.value + distinctUris).distinct()
        (processLegacyQueueRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property processLegacyQueue has not been initialized"))
            .invoke()
    }
}
