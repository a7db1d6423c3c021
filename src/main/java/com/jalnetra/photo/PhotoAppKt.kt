/*
 * Wires the photo app shell to Android lifecycle and MediaStore events, routes back navigation
 * between profile sub-pages, drives a one-at-a-time permanent-delete queue, and draws the crash
 * report dialog. The two DisposableEffectScope functions register observers and return onDispose
 * blocks that undo them, so they must run inside a DisposableEffect. The delete requester
 * functions share Compose state. Uris enter through rememberPermanentDeleteRequesterUris.
 * rememberPermanentDeleteRequesterStep sends the queue head to the system confirmation while
 * nothing is outstanding, and closes the session once the queue drains.
 * rememberPermanentDeleteRequesterResult handles each answer. The many small helpers only get or
 * set the value of a state holder.
 */
package com.jalnetra.photo

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.jalnetra.photo.data.CompressionStorageCheck
import com.jalnetra.photo.data.auth.MembershipFeature
import com.jalnetra.photo.data.auth.AuthProfileSync
import com.jalnetra.photo.data.diagnostics.DiagnosticUploadWorker
import com.jalnetra.photo.data.diagnostics.MediaAccessDiagnostics
import com.jalnetra.photo.data.remote.RemoteAnnouncement
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeSession
import com.jalnetra.photo.ui.components.Tab
import com.jalnetra.photo.ui.home.MediaViewModel
import com.jalnetra.photo.ui.profile.ProfileSubPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import android.app.Activity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.jalnetra.photo.data.auth.AuthSession
import com.jalnetra.photo.data.update.AppUpdateState
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.OrganizeStatus
import com.jalnetra.photo.ui.components.AppDialogSurface
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.LocalAppAccent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

// State readers and writers used by the app shell, the lifecycle and media-store
// observers, and the profile sub-page navigation.

private fun readAnnouncements(state: MutableState<List<RemoteAnnouncement>>): List<RemoteAnnouncement> = state.value
/**
 * Each read helper returns state.value and each write helper assigns it. A read made during
 * composition subscribes the caller to that state exactly as a direct value read would. The
 * letters only tell the boolean holders apart.
 */
private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagC(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCompressionCheck(state: MutableState<CompressionStorageCheck?>): CompressionStorageCheck? = state.value
/**
 * Registers one lifecycle observer on owner for background and foreground transitions. It returns
 * a disposal that cancels the pending wait job and removes the observer. waitJob is a captured
 * local shared by both event branches and the disposal, so each registration holds at most one
 * such job.
 */
internal fun DisposableEffectScope.registerLifecycleObserver(
    owner: LifecycleOwner,
    context: Context,
    scope: CoroutineScope,
    viewModel: MediaViewModel
): DisposableEffectResult {
    // Job started when the app goes to the background; cancelled once it returns.
    var waitJob: Job? = null
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            // ON_STOP marks the view model as backgrounded before logging. It then replaces any
            // earlier wait job, so repeated stops never leave two running, and queues a diagnostic
            // upload with reason background.
            Lifecycle.Event.ON_STOP -> {
                viewModel.markAppBackgrounded()
                AppLogger.updateAppState("background")
                AppLogger.log("Lifecycle", "app_background")
                waitJob?.cancel()
                // The launched job only writes one log line. ON_START and disposal cancel it,
                // which has an effect only if it has not run yet.
                waitJob = scope.launch {
                    AppLogger.log("Lifecycle", "app_background_wait")
                }
                DiagnosticUploadWorker.enqueue(context, reason = "background")
            }
            // ON_START cancels and clears the wait job first, so a quick stop followed by a start
            // drops the background wait. It then resumes any pending diagnostic uploads.
            Lifecycle.Event.ON_START -> {
                waitJob?.cancel()
                waitJob = null
                AppLogger.updateAppState("foreground")
                AppLogger.log("Lifecycle", "app_foreground")
                DiagnosticUploadWorker.resumePending(context)
                // The recovery calls share one coroutine, so each starts only after the previous
                // one returns. The order is: folder catalog refresh, processing events, album
                // moves, pending operations refresh, restores, operations recovery, and last the
                // retry of delete authorization.
                scope.launch {
                    viewModel.refreshFolderCatalogIfReturned()
                    viewModel.drainProcessingEvents()
                    viewModel.recoverPendingAlbumMoves()
                    viewModel.refreshPendingOperations()
                    viewModel.recoverPendingRestores()
                    viewModel.recoverPendingOperations()
                    viewModel.retryPendingDeleteAuthorization()
                }
                // Membership refresh and diagnostics each get their own coroutine, so neither
                // waits on the recovery sequence or on the other. The membership refresh is
                // AuthProfileSync's; compression checks storage when a job is queued
                // (CompressionStorageGuard), so there is no separate check here.
                scope.launch {
                    AuthProfileSync.refresh(context)
                }
                scope.launch {
                    MediaAccessDiagnostics.observe(context, "app_started")
                }
            }
            else -> Unit
        }
    }
    // Adding an observer to a lifecycle that is already started replays ON_START to it. The
    // recovery sequence therefore also runs on first registration, not only on return from the
    // background.
    owner.lifecycle.addObserver(observer)
    // Disposal cancels the wait job before removing the observer, so no job started by this
    // registration outlives it.
    return onDispose {
        waitJob?.cancel()
        waitJob = null
        owner.lifecycle.removeObserver(observer)
    }
}
/**
 * Rescans media when MediaStore images or videos change, or when the owner resumes. It does this
 * only if the app holds some media access. Without access it registers nothing and returns an
 * empty disposal, so observation starts only when this effect runs again with access granted.
 */
internal fun DisposableEffectScope.registerMediaObservers(
    state: MediaAccessState,
    context: Context,
    owner: LifecycleOwner,
    viewModel: MediaViewModel
): DisposableEffectResult {
    if (!state.hasAnyAccess) return onDispose { }
    // A Handler on the main looper makes onChange run on the main thread.
    val handler = Handler(Looper.getMainLooper())
    val mediaObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            // Every notification, from either collection, requests the same scan with a 120 ms
            // debounce and reason media_store_changed. selfChange is ignored.
            viewModel.scan(debounceMs = 120L, reason = "media_store_changed")
        }
    }
    // The true argument also delivers changes for descendant uris, so edits to single items under
    // the collection uri reach onChange.
    context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver)
    context.contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver)
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            MediaAccessDiagnostics.observe(context, "app_resumed")
            viewModel.scan(debounceMs = 120L, reason = "app_resumed")
            viewModel.refreshFolderCatalogIfReturned()
        }
    }
    owner.lifecycle.addObserver(lifecycleObserver)
    return onDispose {
        // One unregister call removes the observer from both uris it was registered for.
        context.contentResolver.unregisterContentObserver(mediaObserver)
        owner.lifecycle.removeObserver(lifecycleObserver)
    }
}
/**
 * readTab is internal, unlike its private neighbours, so other files in the module can call it.
 */
internal fun readTab(state: MutableState<Tab>): Tab = state.value
private fun readProfileSubPage(state: MutableState<ProfileSubPage?>): ProfileSubPage? = state.value
private fun readFlagD(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagD(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLong(state: MutableState<Long?>): Long? = state.value
private fun readAnnouncement(state: MutableState<RemoteAnnouncement?>): RemoteAnnouncement? = state.value
private fun readMembershipFeature(state: MutableState<MembershipFeature?>): MembershipFeature? = state.value
private fun readOrganizeSession(state: MutableState<OrganizeSession?>): OrganizeSession? = state.value
private fun readInt(state: MutableState<Int>): Int = state.value
private fun writeInt(state: MutableState<Int>, value: Int) { state.value = value }
private fun readFlagE(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagE(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagF(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagF(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagG(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagG(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagH(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagH(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagI(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagI(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readMediaType(state: MutableState<MediaType?>): MediaType? = state.value
private fun readMediaPreviewSession(state: MutableState<MediaPreviewSession?>): MediaPreviewSession? = state.value

/**
 * Decides where back leads from a profile sub-page. The when branches are checked in order, so a
 * pending membership redirect wins over an activity target. For example, LOGIN with the redirect
 * flag set and an activity target of 42 goes to MEMBERSHIP and clears the flag. The target stays
 * set for a later back.
 */
internal fun closeProfileSubPage(
    profilePage: MutableState<ProfileSubPage?>,
    membershipPendingLoginRedirect: MutableState<Boolean>,
    activityBackTarget: MutableState<Long?>,
    activeAnnouncement: MutableState<RemoteAnnouncement?>
) {
    when {
        readProfileSubPage(profilePage) == ProfileSubPage.LOGIN && readFlagD(membershipPendingLoginRedirect) -> {
            writeFlagD(membershipPendingLoginRedirect, false)
            setProfileSubPage(profilePage, ProfileSubPage.MEMBERSHIP)
        }
        // This branch leaves activityBackTarget set; only the page changes to ACTIVITY.
        readProfileSubPage(profilePage) == ProfileSubPage.LOGIN && readLong(activityBackTarget) != null -> {
            setProfileSubPage(profilePage, ProfileSubPage.ACTIVITY)
        }
        // Leaving a single announcement clears the active announcement first, then returns to the
        // ANNOUNCEMENTS list, so no announcement stays selected.
        readProfileSubPage(profilePage) == ProfileSubPage.ANNOUNCEMENT -> {
            setAnnouncement(activeAnnouncement, null)
            setProfileSubPage(profilePage, ProfileSubPage.ANNOUNCEMENTS)
        }
        else -> setProfileSubPage(profilePage, null)
    }
}
private fun readFlagJ(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagJ(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * These extension helpers read or set the delete requester's state holders under names that show
 * the role each holder plays.
 */
private fun MutableState<List<String>>.pendingUris(): List<String> = value

private fun MutableState<String?>.pendingDeleteUri(): String? = value

private fun MutableState<Boolean>.isRefreshPending(): Boolean = value

private fun MutableState<Boolean>.setRefreshPending(value: Boolean) {
    this.value = value
}

private fun MutableState<String?>.deleteSession(): String? = value

private fun MutableState<String?>.setDeleteSession(value: String?) { this.value = value }

private fun State<() -> Unit>.onCompleted(): () -> Unit = value

private fun MutableState<String?>.setPendingDeleteUri(value: String?) { this.value = value }

private fun MutableState<List<String>>.setPendingUris(value: List<String>) { this.value = value }

private fun setProfileSubPage(state: MutableState<ProfileSubPage?>, value: ProfileSubPage?) { state.value = value }
private fun setAnnouncement(state: MutableState<RemoteAnnouncement?>, value: RemoteAnnouncement?) { state.value = value }

/**
 * requestedCount and confirmedCount have identical bodies. Which count is read depends only on the
 * holder the caller passes.
 */
private fun MutableIntState.requestedCount(): Int = intValue

private fun MutableIntState.confirmedCount(): Int = intValue

private fun MutableLongState.startTimeMillis(): Long = longValue

// The view-model steps the helpers below call; their bodies are the loose functions
// retryLegacyDelete, handleLegacyDeleteRequest and preparePermanentDeleteBatch.
private suspend fun MediaViewModel.processLegacyDelete(
    uri: String, context: Context, processLegacyQueue: Ref.ObjectRef<() -> Unit>, confirmedCount: MutableIntState,
    refreshRequested: MutableState<Boolean>, onCompleted: State<() -> Unit>, pendingUris: MutableState<List<String>>
) = retryLegacyDelete(uri, this, onCompleted, processLegacyQueue, context, confirmedCount, refreshRequested, pendingUris)

/**
 * The launcher arrives with star projections and is cast unchecked to the
 * IntentSenderRequest-to-ActivityResult type the delegate needs. The annotation silences only that
 * warning.
 */
@Suppress("UNCHECKED_CAST")
private suspend fun MediaViewModel.requestPermanentDelete(
    uri: String, processLegacyQueue: Ref.ObjectRef<() -> Unit>, deleteLauncher: ManagedActivityResultLauncher<*, *>,
    context: Context, confirmedCount: MutableIntState, refreshRequested: MutableState<Boolean>,
    pendingUris: MutableState<List<String>>, pendingDeleteUri: MutableState<String?>, deleteSession: MutableState<String?>,
    onCompleted: State<() -> Unit>
) = handleLegacyDeleteRequest(
    this, uri, processLegacyQueue, deleteLauncher as ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    context, confirmedCount, refreshRequested, pendingUris, deleteSession, pendingDeleteUri, onCompleted
)

// This requester keeps one queue, pendingUris, which both SDK paths share.
private suspend fun MediaViewModel.queuePermanentDelete(
    uris: List<String>, processLegacyQueue: Ref.ObjectRef<() -> Unit>, requestBatchDelete: Ref.ObjectRef<() -> Unit>,
    pendingUris: MutableState<List<String>>, requestedCount: MutableIntState, confirmedCount: MutableIntState,
    startTimeMillis: MutableLongState, refreshRequested: MutableState<Boolean>, deleteSession: MutableState<String?>,
    batchRequestedCount: MutableIntState, batchConfirmedCount: MutableIntState, batchStartTimeMillis: MutableLongState,
    batchSession: MutableState<String?>
) = preparePermanentDeleteBatch(
    this, uris, requestBatchDelete, processLegacyQueue, batchSession, batchRequestedCount, batchConfirmedCount,
    batchStartTimeMillis, pendingUris, deleteSession, requestedCount, confirmedCount, startTimeMillis, pendingUris
)

// Handles the result of the legacy system delete confirmation and continues with the queue.
private fun rememberPermanentDeleteRequesterResult(
    scope: CoroutineScope,
    processLegacyQueue: Ref.ObjectRef<() -> Unit>,
    pendingDeleteUri: MutableState<String?>,
    model: MediaViewModel,
    context: Context,
    confirmedCount: MutableIntState,
    refreshRequested: MutableState<Boolean>,
    onCompleted: State<() -> Unit>,
    pendingUris: MutableState<List<String>>,
    deleteSession: MutableState<String?>,
    result: ActivityResult
) {
    // The outstanding uri is read and cleared before branching.
    // rememberPermanentDeleteRequesterStep then sees no request in flight and may send the next
    // one.
    val uri = pendingDeleteUri.pendingDeleteUri()
    pendingDeleteUri.setPendingDeleteUri(null)
    // Only RESULT_OK with a known uri goes on to the legacy delete. A cancel, any other code, or a
    // result with no outstanding uri takes the else path.
    if (result.resultCode == Activity.RESULT_OK && uri != null) {
        scope.launch {
            model.processLegacyDelete(
                uri,
                context,
                processLegacyQueue,
                confirmedCount,
                refreshRequested,
                onCompleted,
                pendingUris
            )
        }
    } else {
        // The cancel event reports batchSize 1 when a uri was outstanding and 0 otherwise,
        // together with the raw result code.
        AppLogger.event(
            "SystemDelete",
            "permission_result",
            "cancel",
            deleteSession.deleteSession(),
            mapOf("batchSize" to (if (uri == null) 0 else 1), "resultCode" to result.resultCode)
        )
        // onCompleted fires once for each declined uri; with no uri there is nothing to report.
        if (uri != null) {
            onCompleted.onCompleted().invoke()
        }
        // Dropping the head removes the declined uri from the queue. drop(1) on an empty list
        // returns an empty list, so a stray result cannot fail here.
        pendingUris.setPendingUris(pendingUris.pendingUris().drop(1))
        // processLegacyQueue is assigned after these functions are set up. If it is still null,
        // the code throws UninitializedPropertyAccessException with the same message as a lateinit
        // read.
        val processQueue = processLegacyQueue.element
            ?: throw UninitializedPropertyAccessException(
                "lateinit property processLegacyQueue has not been initialized"
            )
        // Invoking the queue processor moves on to the next queued uri after a decline.
        processQueue()
    }
}

/**
 * Runs one step of the queue from the current state. With nothing in flight and uris waiting, it
 * asks to delete the head, which stays in the queue. With nothing in flight, an empty queue and an
 * open session, it closes the session. With a uri in flight it does nothing.
 */
private fun rememberPermanentDeleteRequesterStep(
    scope: CoroutineScope,
    model: MediaViewModel,
    pendingDeleteUri: MutableState<String?>,
    pendingUris: MutableState<List<String>>,
    processLegacyQueue: Ref.ObjectRef<() -> Unit>,
    deleteLauncher: ManagedActivityResultLauncher<*, *>,
    context: Context,
    confirmedCount: MutableIntState,
    refreshRequested: MutableState<Boolean>,
    deleteSession: MutableState<String?>,
    onCompleted: State<() -> Unit>,
    requestedCount: MutableIntState,
    startTimeMillis: MutableLongState
) {
    val currentPendingDeleteUri = pendingDeleteUri.pendingDeleteUri()
    val nextPendingUris = pendingUris.pendingUris()
    if (currentPendingDeleteUri == null && nextPendingUris.isNotEmpty()) {
        val nextUri = nextPendingUris.first()
        scope.launch {
            model.requestPermanentDelete(
                nextUri,
                processLegacyQueue,
                deleteLauncher,
                context,
                confirmedCount,
                refreshRequested,
                pendingUris,
                pendingDeleteUri,
                deleteSession,
                onCompleted
            )
        }
    } else if (currentPendingDeleteUri == null && nextPendingUris.isEmpty() && deleteSession.deleteSession() != null) {
        // The refresh flag is read and cleared together, so the refresh below runs at most once
        // per session.
        val shouldRefresh = refreshRequested.isRefreshPending()
        refreshRequested.setRefreshPending(false)
        // The outcome is success when at least one uri was confirmed, otherwise cancel. For
        // example, 3 requested and 1 confirmed logs success, while 3 requested and 0 confirmed
        // logs cancel. durationMs is the wall-clock time since startTimeMillis.
        AppLogger.event(
            "SystemDelete",
            "permanent_delete",
            if (confirmedCount.confirmedCount() > 0) "success" else "cancel",
            deleteSession.deleteSession(),
            mapOf(
                "requested" to requestedCount.requestedCount(),
                "confirmed" to confirmedCount.confirmedCount(),
                "durationMs" to (System.currentTimeMillis() - startTimeMillis.startTimeMillis())
            )
        )
        // Clearing the session makes this branch false on later steps, so the summary is logged
        // once.
        deleteSession.setDeleteSession(null)
        if (shouldRefresh) {
            model.refreshAfterPermanentDelete()
        }
    }
}

/**
 * Cleans the incoming uris and passes them to queuePermanentDelete in a new coroutine, so the
 * caller returns before the queue is prepared.
 */
private fun rememberPermanentDeleteRequesterUris(
    scope: CoroutineScope,
    model: MediaViewModel,
    processLegacyQueue: Ref.ObjectRef<() -> Unit>,
    requestBatchDelete: Ref.ObjectRef<() -> Unit>,
    pendingUris: MutableState<List<String>>,
    requestedCount: MutableIntState,
    confirmedCount: MutableIntState,
    startTimeMillis: MutableLongState,
    refreshRequested: MutableState<Boolean>,
    deleteSession: MutableState<String?>,
    batchRequestedCount: MutableIntState,
    batchConfirmedCount: MutableIntState,
    batchStartTimeMillis: MutableLongState,
    batchSession: MutableState<String?>,
    uris: List<String>
) {
    // Blank entries are dropped and duplicates removed, keeping first-occurrence order. For
    // example, [a, "", a, b] becomes [a, b]. An empty result is still passed on.
    val cleanUris = uris
        .filter { it.isNotBlank() }
        .distinct()
    scope.launch {
        model.queuePermanentDelete(
            cleanUris,
            processLegacyQueue,
            requestBatchDelete,
            pendingUris,
            requestedCount,
            confirmedCount,
            startTimeMillis,
            refreshRequested,
            deleteSession,
            batchRequestedCount,
            batchConfirmedCount,
            batchStartTimeMillis,
            batchSession
        )
    }
}

/**
 * Shows the crash report prompt with a collapsible log, a copy button, and report and later
 * actions. While reporting is true, every way out and the report button are disabled.
 */
@Composable
internal fun CrashReportDialog(
    reporting: Boolean,
    showDetail: Boolean,
    crashContent: String,
    onReport: () -> Unit,
    onDismiss: () -> Unit,
    onToggleDetail: () -> Unit
) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    val scrollState = rememberLazyListState()
    val clipboardManager = LocalClipboardManager.current
    // Setting copied to true restarts the effect keyed on it. The effect waits 1500 ms and sets
    // copied back to false, so the check icon shows for about a second and a half.
    var copied by remember { mutableStateOf(false) }
    LaunchedEffect(copied) {
        if (copied) {
            delay(1500)
            copied = false
        }
    }

    // The dialog cannot be dismissed while a report is being sent.
    val dismissDialog = {
        if (!reporting) {
            onDismiss()
        }
    }
    // Back presses and outside taps go through dismissDialog, so they are ignored while reporting,
    // just as the buttons are disabled.
    Dialog(onDismissRequest = dismissDialog) {
        AppDialogSurface(
            title = "崩溃报告",
            message = "轻相册在上次运行时意外退出，可以上报日志帮助开发者修复问题",
            content = {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    TextButton(onClick = onToggleDetail) {
                        Text("历史崩溃日志", color = accent)
                        Icon(
                            if (showDetail) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                            null,
                            Modifier.size(16.dp),
                            tint = accent
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    // The copy button puts the whole crashContent on the clipboard, whether or not
                    // the detail is expanded.
                    IconButton(
                        onClick = { clipboardManager.setText(AnnotatedString(crashContent)); copied = true },
                        modifier = Modifier.size(24.dp)
                    ) {
                        Icon(
                            if (copied) Icons.Default.Check else Icons.Default.ContentCopy,
                            "复制信息",
                            Modifier.size(16.dp),
                            tint = accent
                        )
                    }
                }
                if (showDetail) {
                    // The log sits in a single lazy item capped at 240 dp tall, so a long log
                    // scrolls inside the dialog. Because there is only one item, the whole text is
                    // laid out at once.
                    LazyColumn(
                        state = scrollState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 240.dp)
                            .background(Color.Black.copy(alpha = 0.95f), RoundedCornerShape(12.dp))
                            .padding(12.dp)
                    ) {
                        item {
                            Text(crashContent, fontSize = 11.sp, color = Color(0xFF00FF00), fontFamily = FontFamily.Monospace, lineHeight = 14.sp)
                        }
                    }
                }
            },
            actions = {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The later button calls onDismiss directly and relies on enabled to block it
                    // while reporting.
                    TextButton(onClick = onDismiss, enabled = !reporting, modifier = Modifier.weight(1f)) {
                        Text("稍后再说")
                    }
                    Button(onClick = onReport, enabled = !reporting, modifier = Modifier.weight(1f)) {
                        // While reporting, the button shows a small spinner in place of its label.
                        if (reporting) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            Text("上报日志反馈给开发")
                        }
                    }
                }
            }
        )
    }
}

/**
 * Each helper from here on only reads value from a State or assigns value to a MutableState, with
 * no checks or conversion.
 */
private fun State<String>.rememberPhotoAppString(): String = value

private fun State<Int>.rememberPhotoAppInt(): Int = value

private fun State<AppUpdateState>.rememberPhotoAppUpdateState(): AppUpdateState = value

private fun MutableState<List<RemoteAnnouncement>>.setPhotoAppAnnouncements(value: List<RemoteAnnouncement>) {
    this.value = value
}

private fun MutableState<CompressionStorageCheck>.setPhotoAppCompressionStorageCheck(value: CompressionStorageCheck) {
    this.value = value
}

private fun MutableState<Tab>.setPhotoAppLibraryTab(value: Tab) {
    this.value = value
}

private fun MutableState<ProfileSubPage>.setPhotoAppProfileSubPage(value: ProfileSubPage) {
    this.value = value
}

private fun MutableState<Long?>.setPhotoAppTimestamp(value: Long?) {
    this.value = value
}

private fun MutableState<RemoteAnnouncement>.setPhotoAppPendingAnnouncement(value: RemoteAnnouncement) {
    this.value = value
}

private fun State<AuthSession>.rememberPhotoAppAuthSession(): AuthSession = value

private fun MutableState<MembershipFeature>.setPhotoAppMembershipFeature(value: MembershipFeature) {
    this.value = value
}

private fun MutableState<OrganizeSession>.setPhotoAppOrganizeSession(value: OrganizeSession) {
    this.value = value
}

private fun MutableState<MediaType>.setPhotoAppMediaType(value: MediaType) {
    this.value = value
}

private fun MutableState<MediaPreviewSession>.setPhotoAppPreviewSession(value: MediaPreviewSession) {
    this.value = value
}

/**
 * Reading these during composition subscribes the caller to the media list, counts, loading flag,
 * selection and organize statuses, just as direct value reads would.
 */
private fun State<List<MediaItem>>.rememberPhotoAppMediaItems(): List<MediaItem> = value

private fun State<Int>.rememberPhotoAppCount(): Int = value

private fun State<Boolean>.rememberPhotoAppLoading(): Boolean = value

private fun State<Set<String>>.rememberPhotoAppSelectedIds(): Set<String> = value

private fun State<Map<String, OrganizeStatus>>.rememberPhotoAppOrganizeStatuses(): Map<String, OrganizeStatus> = value
