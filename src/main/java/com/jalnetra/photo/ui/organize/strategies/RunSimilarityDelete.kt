/*
 * Deletes a list of media items with the user's consent and reports progress and a final result
 * through callback states. Below Android R, items are deleted one at a time, and on Android 10 a
 * recoverable security exception becomes a consent prompt. On R and later, nextDeleteStep builds
 * system confirmation requests from a queue of URIs. After each confirmed step, the items returned
 * by missingAfterConfirm are announced through batchCallback. The finally block then reports the
 * deleted URIs and clears the running and busy flags, before the summary is logged and
 * completeCallback gets the counts.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.app.RecoverableSecurityException
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.AchievementRepository
import com.jalnetra.photo.domain.MediaItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.runSimilarityDelete(
    input: List<MediaItem>,
    context: Context,
    runningCallback: State<(Boolean) -> Unit>,
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    consent: MutableState<CompletableDeferred<Boolean>?>,
    batchCallback: State<suspend (List<String>) -> Unit>,
    deletedCallback: State<(List<String>) -> Unit>,
    busy: MutableState<Boolean>,
    completeCallback: State<(SimilarityDeleteResult) -> Unit>,
) {
    // Deduplicating by URI gives one entry per URI, both for the requested count and for the byUri
    // map. For example, three items where two share a URI give an input size of 2.
    val input = input.distinctBy { it.uri }
    val deletedItems = mutableListOf<MediaItem>()

    // This reports every deleted URI in one call and is skipped when nothing was deleted. Because
    // it runs from finally, items deleted before a failure or cancellation are still reported.
    fun cleanupCompletedBatches() {
        if (deletedItems.isNotEmpty()) deletedCallback.value(deletedItems.map { it.uri.toString() })
    }

    try {
        runningCallback.value(true)
        AchievementRepository(context).prepareDeletion(input)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // One item at a time; on Android 10 a RecoverableSecurityException asks the user for consent.
            for (group in input.chunked(1)) {
                val item = group.single()
                // accepted is true when the delete returned without throwing, or when the user
                // consented.
                val accepted = try {
                    withContext(Dispatchers.IO) { deletePhoto(context, item) }
                    true
                } catch (e: SecurityException) {
                    // Only a RecoverableSecurityException on exactly Android 10 leads to a prompt.
                    // Any other security exception reaches the outer catch, which logs it and ends
                    // the run.
                    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q || e !is RecoverableSecurityException) throw e
                    val consented = requestConfirmation(
                        launcher,
                        consent,
                        e.userAction.actionIntent.intentSender
                    )
                    if (consented) {
                        withContext(Dispatchers.IO) { deletePhoto(context, item) }
                    }
                    consented
                }
                // If the user declines, the whole run stops and the remaining items are not
                // attempted.
                if (!accepted) break
                val confirmed = withContext(Dispatchers.IO) {
                    missingAfterConfirm(group, context)
                }
                deletedItems += confirmed
                if (confirmed.isNotEmpty()) {
                    // NonCancellable lets the batch notification finish even if the scope is
                    // cancelled at this point.
                    withContext(NonCancellable, notifyBatchDeletedOne(confirmed, batchCallback))
                }
            }
        } else {
            // Delete in system-confirmed steps until no URIs remain.
            val byUri = input.associateBy { it.uri.toString() }
            var queue = input.map { it.uri.toString() }
            while (queue.isNotEmpty()) {
                // Each step gives back the URIs still to process. The loop ends when none remain
                // or when consent is refused.
                val step = withContext(Dispatchers.IO) { nextDeleteStep(queue, context) }
                if (step.skipped.isNotEmpty()) {
                    AppLogger.event(
                        "Similarity", "review_delete", "skipped",
                        params = mapOf("skipped" to step.skipped.size),
                    )
                }
                queue = step.remaining
                // A step with no pending request skips confirmation and goes on with the remaining
                // queue.
                val pending = step.result ?: continue
                // The step's accepted URIs are mapped back to their items, and any URI not in
                // byUri is dropped.
                val accepted = step.accepted.mapNotNull(byUri::get)
                val consented = requestConfirmation(launcher, consent, pending)
                if (!consented) break
                val confirmed = withContext(Dispatchers.IO) { missingAfterConfirm(accepted, context) }
                deletedItems += confirmed
                if (confirmed.isNotEmpty()) {
                    withContext(NonCancellable, notifyBatchDeletedTwo(confirmed, batchCallback))
                }
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.event(
            "Similarity", "review_delete", "failure",
            params = mapOf("error" to e.javaClass.simpleName),
        )
    } finally {
        // The nested try resets both flags even if deletedCallback throws.
        try {
            cleanupCompletedBatches()
        } finally {
            runningCallback.value(false)
            busy.value = false
        }
    }
    AppLogger.event(
        "Similarity", "review_delete", "complete",
        params = mapOf("requested" to input.size, "deleted" to deletedItems.size),
    )

    if (deletedItems.isNotEmpty()) {
        AchievementRepository.recordEvent(
            context,
            "FIRST_SIMILAR",
        )
    }
    // The third value is requested minus deleted; for example, 5 unique items with 3 deleted gives
    // 2. The second value is the summed size of the deleted items.
    completeCallback.value(SimilarityDeleteResult(deletedItems.size, deletedItems.sumOf { it.size }, input.size - deletedItems.size))
}
