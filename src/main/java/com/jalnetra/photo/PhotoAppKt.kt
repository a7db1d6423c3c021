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

// State readers and writers used by the app shell, the lifecycle and media-store
// observers, and the profile sub-page navigation.

private fun readAnnouncements(state: MutableState<List<RemoteAnnouncement>>): List<RemoteAnnouncement> = state.value
private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagC(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCompressionCheck(state: MutableState<CompressionStorageCheck?>): CompressionStorageCheck? = state.value
private fun DisposableEffectScope.registerLifecycleObserver(
    owner: LifecycleOwner,
    context: Context,
    scope: CoroutineScope,
    viewModel: MediaViewModel
): DisposableEffectResult {
    // Job started when the app goes to the background; cancelled once it returns.
    var waitJob: Job? = null
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                viewModel.markAppBackgrounded()
                AppLogger.updateAppState("background")
                AppLogger.log("Lifecycle", "app_background")
                // Cancel any earlier wait job before starting a new one, so repeated stops leave
                // at most one outstanding job.
                waitJob?.cancel()
                waitJob = scope.launch {
                    AppLogger.log("Lifecycle", "app_background_wait")
                }
                DiagnosticUploadWorker.enqueue(context, reason = "background")
            }
            Lifecycle.Event.ON_START -> {
                // Returning to the foreground cancels the job started on the last stop, if it is
                // still running.
                waitJob?.cancel()
                waitJob = null
                AppLogger.updateAppState("foreground")
                AppLogger.log("Lifecycle", "app_foreground")
                DiagnosticUploadWorker.resumePending(context)
                // These recovery steps share one coroutine and start in the listed order, so a
                // later step never begins before an earlier one has returned.
                scope.launch {
                    viewModel.refreshFolderCatalogIfReturned()
                    viewModel.drainProcessingEvents()
                    viewModel.recoverPendingAlbumMoves()
                    viewModel.refreshPendingOperations()
                    viewModel.recoverPendingRestores()
                    viewModel.recoverPendingOperations()
                    viewModel.retryPendingDeleteAuthorization()
                }
                // Membership refresh, the storage check and diagnostics each get their own
                // coroutine, so none of them waits on the recovery sequence or on each other.
                scope.launch {
                    val membershipResult = MembershipRepository.shared.fetchMembership(context)
                    membershipResult.onSuccess { membership ->
                        if (!FeatureFlags.BackendMembershipEnabled) {
                            UserIdentityManager.updateMembershipSnapshot(context, membership)
                        }
                    }.onFailure { error ->
                        AppLogger.error("Membership", "refresh", error)
                    }
                }
                scope.launch {
                    CompressionRepository.shared.checkStorage(context)
                        .onFailure { AppLogger.error("Compress", "check_storage", it) }
                }
                scope.launch {
                    MediaAccessDiagnostics.observe(context, "app_started")
                }
            }
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    // Cancelling here as well keeps a pending wait job from outliving the effect once the observer
    // is removed.
    return onDispose {
        waitJob?.cancel()
        waitJob = null
        owner.lifecycle.removeObserver(observer)
    }
}
private fun DisposableEffectScope.registerMediaObservers(
    state: MediaAccessState,
    context: Context,
    owner: LifecycleOwner,
    viewModel: MediaViewModel
): DisposableEffectResult {
    // Without any media access no observer is registered, so disposal has nothing to undo.
    if (!state.hasAnyAccess) return onDispose { }
    // Change callbacks are delivered on the main looper.
    val handler = Handler(Looper.getMainLooper())
    val mediaObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            viewModel.scan(debounceMs = 120L, reason = "media_store_changed")
        }
    }
    // Passing true also reports changes to descendant URIs of the collection, not only to the
    // collection URI itself.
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
        // The same observer instance was registered for both images and video, so one unregister
        // call removes both registrations.
        context.contentResolver.unregisterContentObserver(mediaObserver)
        owner.lifecycle.removeObserver(lifecycleObserver)
    }
}
private fun readTab(state: MutableState<Tab>): Tab = state.value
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

private fun closeProfileSubPage(
    profilePage: MutableState<ProfileSubPage?>,
    membershipPendingLoginRedirect: MutableState<Boolean>,
    activityBackTarget: MutableState<Long?>,
    activeAnnouncement: MutableState<RemoteAnnouncement?>
) {
    // Branch order matters: when a login page has both a pending membership redirect and an
    // activity back target, the redirect wins.
    when {
        readProfileSubPage(profilePage) == ProfileSubPage.LOGIN && readFlagD(membershipPendingLoginRedirect) -> {
            // The flag is cleared first, so a later back press from the membership page falls
            // through to the final branch and closes the sub-page.
            writeFlagD(membershipPendingLoginRedirect, false)
            setProfileSubPage(profilePage, ProfileSubPage.MEMBERSHIP)
        }
        readProfileSubPage(profilePage) == ProfileSubPage.LOGIN && readLong(activityBackTarget) != null -> {
            setProfileSubPage(profilePage, ProfileSubPage.ACTIVITY)
        }
        readProfileSubPage(profilePage) == ProfileSubPage.ANNOUNCEMENT -> {
            // Leaving a single announcement clears the active one and returns to the announcement
            // list rather than closing the profile sub-page.
            setAnnouncement(activeAnnouncement, null)
            setProfileSubPage(profilePage, ProfileSubPage.ANNOUNCEMENTS)
        }
        else -> setProfileSubPage(profilePage, null)
    }
}
private fun readFlagJ(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagJ(state: MutableState<Boolean>, value: Boolean) { state.value = value }
