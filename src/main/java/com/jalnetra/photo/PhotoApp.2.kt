package com.jalnetra.photo

import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.jalnetra.photo.data.SystemDeleteQueue
import com.jalnetra.photo.ui.home.MediaViewModel
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Returns a callback that asks the system to delete the given media permanently,
// batch by batch, and reacts to the user's answer.
@Composable
internal fun rememberPermanentDeleteRequester(
    model: MediaViewModel,
    onDone: () -> Unit = {},
): (List<String>) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The queue outlives each system prompt, so it is kept in remembered
    // snapshot state across recompositions.
    val onDoneState = rememberUpdatedState(onDone)
    val pendingPermanentDeletePaths = remember { mutableStateOf<List<String>>(emptyList()) }
    // Paths handed to the current system prompt, kept apart from the pending ones not yet batched.
    val permanentDeletePaths = remember { mutableStateOf<List<String>>(emptyList()) }
    val permanentDeletePending = remember { mutableStateOf(false) }
    val requestTag = remember { mutableStateOf<String?>(null) }
    // requested and confirmed feed the summary; confirmed above zero logs "success", otherwise
    // "cancel".
    val requestedCount = remember { mutableIntStateOf(0) }
    val confirmedCount = remember { mutableIntStateOf(0) }
    val requestStartedAtMs = remember { mutableLongStateOf(0L) }
    // Declared ahead because the launcher callback and this lambda call each other; it is assigned
    // before the returned callback can run.
    lateinit var processModernQueue: () -> Unit

    val permissionResult =
        rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            val deletedPaths = permanentDeletePaths.readInFlightPaths()
            permanentDeletePaths.setInFlightPaths(emptyList())
            if (result.resultCode == Activity.RESULT_OK && deletedPaths.isNotEmpty()) {
                model.finalizePermanentDelete(deletedPaths)
                confirmedCount.setConfirmedCount(confirmedCount.readConfirmedCount() + deletedPaths.size)
                permanentDeletePending.writePermanentPending(true)
            } else if (deletedPaths.isNotEmpty()) {
                // A declined batch still calls onDone, once per batch, and the queue then carries
                // on with the next batch.
                onDoneState.readOnDone()()
            }
            AppLogger.event(
                "SystemDelete", "permission_result",
                if (result.resultCode == Activity.RESULT_OK) "success" else "cancel",
                requestTag.readRequestTag(),
                mapOf("batchSize" to deletedPaths.size, "resultCode" to result.resultCode),
            )
            // Continue with the next batch whatever the user answered.
            processModernQueue()
        }

    // On Android R and newer, asks the system to delete the pending paths one
    // SystemDeleteQueue batch at a time.
    processModernQueue = process@{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            permanentDeletePaths.readInFlightPaths().isEmpty() &&
            pendingPermanentDeletePaths.readPendingPaths().isNotEmpty()
        ) {
            val step = runCatching {
                SystemDeleteQueue.next(pendingPermanentDeletePaths.readPendingPaths()) { paths ->
                    MediaStore.createDeleteRequest(context.contentResolver, paths.map(Uri::parse)).intentSender
                }
            }.getOrElse { error ->
                AppLogger.event(
                    "SystemDelete", "permission_request", "failure", requestTag.readRequestTag(),
                    mapOf(
                        "batchSize" to pendingPermanentDeletePaths.readPendingPaths().size.coerceAtMost(100),
                        "error" to error.javaClass.simpleName, "message" to error.message,
                    ),
                )
                permanentDeletePaths.setInFlightPaths(emptyList())
                Toast.makeText(context, "无法发起系统删除，请稍后重试", Toast.LENGTH_SHORT).show()
                onDoneState.readOnDone()()
                // Dropping every remaining path makes the call below fall into the drained branch,
                // which logs the summary once and ends the request.
                pendingPermanentDeletePaths.setPendingPaths(emptyList())
                processModernQueue()
                return@process
            }
            // Keep the unprocessed rows before launching the system prompt.
            pendingPermanentDeletePaths.setPendingPaths(step.remaining)
            if (step.skipped.isNotEmpty()) {
                AppLogger.event(
                    "SystemDelete", "permission_request", "skipped", requestTag.readRequestTag(),
                    mapOf("skipped" to step.skipped.size, "remaining" to pendingPermanentDeletePaths.readPendingPaths().size),
                )
            }
            val intentSender = step.result
            if (intentSender != null) {
                permanentDeletePaths.setInFlightPaths(step.accepted)
                AppLogger.event(
                    "SystemDelete", "permission_request", "start", requestTag.readRequestTag(),
                    mapOf("batchSize" to step.accepted.size, "remaining" to pendingPermanentDeletePaths.readPendingPaths().size, "sdk" to Build.VERSION.SDK_INT),
                )
                permissionResult.launch(IntentSenderRequest.Builder(intentSender).build())
            } else {
                permanentDeletePaths.setInFlightPaths(emptyList())
                // Only tell the user when nothing is left, something was skipped, and no earlier
                // batch was confirmed; otherwise the summary covers it.
                if (pendingPermanentDeletePaths.readPendingPaths().isEmpty() && step.skipped.isNotEmpty() && !permanentDeletePending.readPermanentPending()) {
                    // Nothing could be handed to the system; tell the user
                    // instead of silently doing nothing.
                    Toast.makeText(context, "有些文件无法发起系统删除，已跳过", Toast.LENGTH_SHORT).show()
                    onDoneState.readOnDone()()
                }
                // With no prompt to wait for, recurse at once: either the next batch starts or the
                // drained branch finishes the request.
                processModernQueue()
            }
        } else{
            // Once the queue is drained, log the whole request and refresh if
            // anything was deleted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                permanentDeletePaths.readInFlightPaths().isEmpty() && requestTag.readRequestTag() != null
            ) {
                // Capture the flag and reset it before refreshing, so the next request starts
                // without a stale pending mark.
                val hadPendingMedia = permanentDeletePending.readPermanentPending()
                permanentDeletePending.writePermanentPending(false)
                AppLogger.event(
                    "SystemDelete", "permanent_delete",
                    if (confirmedCount.readConfirmedCount() > 0) "success" else "cancel",
                    requestTag.readRequestTag(), mapOf(
                        "requested" to requestedCount.readRequestedCount(), "confirmed" to confirmedCount.readConfirmedCount(),
                        "durationMs" to System.currentTimeMillis() - requestStartedAtMs.readStartedAtMs()))
                // Clearing the tag turns later drained calls into no-ops, so the summary is logged
                // once per request.
                requestTag.setRequestTag(null)
                if (hadPendingMedia) model.refreshAfterPermanentDelete()
            }
        }
    }
    // Before Android R, files are deleted one at a time; a
    // RecoverableSecurityException prompt grants access for a retry.
    val legacyQueuedPaths = remember { mutableStateOf<List<String>>(emptyList()) }
    val legacyInFlightPath = remember { mutableStateOf<String?>(null) }
    val legacyDeletePending = remember { mutableStateOf(false) }
    val legacyRequestTag = remember { mutableStateOf<String?>(null) }
    val legacyRequestedCount = remember { mutableIntStateOf(0) }
    val legacyConfirmedCount = remember { mutableIntStateOf(0) }
    val legacyStartedAtMs = remember { mutableLongStateOf(0L) }
    lateinit var processLegacyQueue: () -> Unit
    val legacyDeleteResult =
        rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            val path = legacyInFlightPath.value
            legacyInFlightPath.value = null
            if (result.resultCode == Activity.RESULT_OK && path != null) {
                // Access was granted; try the same file again.
                legacyQueuedPaths.value = listOf(path) + legacyQueuedPaths.value
            } else if (path != null) {
                onDoneState.readOnDone()()
            }
            processLegacyQueue()
        }
    processLegacyQueue = {
        val next = legacyQueuedPaths.value.firstOrNull()
        if (legacyInFlightPath.value == null && next != null) {
            // Drop the path before the coroutine starts, so a re-entrant call cannot pick the same
            // file twice.
            legacyQueuedPaths.value = legacyQueuedPaths.value.drop(1)
            scope.launch {
                val error = runCatching {
                    withContext(Dispatchers.IO) {
                        // The delete runs on the IO dispatcher, and execution resumes on the
                        // composition scope for the state writes and launches below.
                        context.contentResolver.delete(Uri.parse(next), null, null)
                    }
                }.exceptionOrNull()
                // RecoverableSecurityException exists only from Q; below Q, or for any other
                // error, sender stays null and the file is logged and skipped.
                val sender = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && error is RecoverableSecurityException) {
                    error.userAction.actionIntent.intentSender
                } else {
                    null
                }
                if (error == null) {
                    model.finalizePermanentDelete(listOf(next))
                    legacyConfirmedCount.intValue += 1
                    legacyDeletePending.value = true
                } else if (sender != null) {
                    legacyInFlightPath.value = next
                    legacyDeleteResult.launch(IntentSenderRequest.Builder(sender).build())
                    // Stop here; the loop resumes from legacyDeleteResult once the user answers.
                    return@launch
                } else {
                    AppLogger.event(
                        "SystemDelete", "permission_request", "failure", legacyRequestTag.value,
                        mapOf("error" to error.javaClass.simpleName, "message" to error.message),
                    )
                }
                // Continue after a success or an unrecoverable failure alike.
                processLegacyQueue()
            }
        } else if (legacyInFlightPath.value == null && legacyRequestTag.value != null) {
            val hadPendingMedia = legacyDeletePending.value
            legacyDeletePending.value = false
            AppLogger.event(
                "SystemDelete", "permanent_delete",
                if (legacyConfirmedCount.intValue > 0) "success" else "cancel",
                legacyRequestTag.value, mapOf(
                    "requested" to legacyRequestedCount.intValue, "confirmed" to legacyConfirmedCount.intValue,
                    "durationMs" to System.currentTimeMillis() - legacyStartedAtMs.longValue))
            legacyRequestTag.value = null
            if (hadPendingMedia) model.refreshAfterPermanentDelete()
        }
    }
    return { uris: List<String> ->
        val tag = UUID.randomUUID().toString().take(8)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestTag.setRequestTag(tag)
            requestedCount.intValue = uris.size
            confirmedCount.setConfirmedCount(0)
            // Duration in the summary is end time minus this; started at 1000 and drained at 4500
            // gives durationMs 3500.
            requestStartedAtMs.longValue = System.currentTimeMillis()
            pendingPermanentDeletePaths.setPendingPaths(uris)
            processModernQueue()
        } else {
            legacyRequestTag.value = tag
            legacyRequestedCount.intValue = uris.size
            legacyConfirmedCount.intValue = 0
            legacyStartedAtMs.longValue = System.currentTimeMillis()
            legacyQueuedPaths.value = uris
            processLegacyQueue()
        }
    }
}

// Accessors for the remembered permanent-delete state.
fun MutableState<List<String>>.readPendingPaths(): List<String> = value

private fun MutableState<List<String>>.readInFlightPaths(): List<String> = value

private fun MutableState<Boolean>.readPermanentPending(): Boolean = value

private fun MutableState<Boolean>.writePermanentPending(pending: Boolean) {
    value = pending
}

fun MutableState<String?>.readRequestTag(): String? = value

private fun MutableIntState.readRequestedCount(): Int = intValue

private fun MutableIntState.readConfirmedCount(): Int = intValue

private fun MutableLongState.readStartedAtMs(): Long = longValue
