package com.jalnetra.photo.ui.organize.strategies

import android.content.IntentSender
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
import com.jalnetra.photo.domain.MediaItem
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

@Composable
fun rememberSimilarityDeleteController(
    onBatchDeleted: suspend (List<String>) -> Unit,
    onFilesDeleted: (List<String>) -> Unit,
    onRunningChanged: (Boolean) -> Unit,
    onComplete: (SimilarityDeleteResult) -> Unit,
): SimilarityDeleteController {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held as State so the running delete coroutine calls the newest callbacks instead of those
    // captured when it started.
    val latestOnFilesDeleted = rememberUpdatedState(onFilesDeleted)
    val latestOnBatchDeleted = rememberUpdatedState(onBatchDeleted)
    val latestOnRunningChanged = rememberUpdatedState(onRunningChanged)
    val latestOnComplete = rememberUpdatedState(onComplete)
    val isRunning = remember { mutableStateOf(false) }
    // Holds the confirmation awaiting a result; null when none is outstanding.
    val pendingResult = remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    // Completes the pending confirmation request with whether the user accepted it.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartIntentSenderForResult(),
    ) { result: ActivityResult ->
        pendingResult.value?.complete(result.resultCode == android.app.Activity.RESULT_OK)
    }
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
                // Set before launching so a repeated call is ignored while a run is in progress.
                isRunning.value = true
                // UNDISPATCHED runs the delete at once on the calling thread up to its first
                // suspension.
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    deleteConfirmedPhotos(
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
    // Reading isRunning.value here makes this composable recompose when the flag changes.
    return SimilarityDeleteController(
        isRunning = isRunning.value,
        onSelected = onSelected,
    )
}

// Shows the system confirmation for the sender and suspends until the user answers.
internal suspend fun requestConfirmation(
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    pendingResult: MutableState<CompletableDeferred<Boolean>?>,
    sender: IntentSender,
): Boolean {
    val deferred = CompletableDeferred<Boolean>()
    // Published before launching so the result callback can complete it.
    pendingResult.value = deferred
    return try {
        launcher.launch(IntentSenderRequest.Builder(sender).build())
        deferred.await()
    } finally {
        // Cleared even on cancellation, so a late result completes nothing.
        pendingResult.value = null
    }
}
