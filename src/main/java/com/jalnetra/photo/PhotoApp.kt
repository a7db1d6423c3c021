/*
 * Hosts the app's root Compose UI and the plumbing for permanent system deletes. PhotoApp waits
 * for the stored onboarding version, then shows either the first-launch flow or PhotoAppHost.
 * PhotoAppHost ties media access, lifecycle and MediaStore observers, auth, announcements,
 * updates, widget launch targets and back navigation to one set of remembered page flags, and
 * hands them all to PhotoAppSurfaceContent. resolveOrganizeItems maps an organize session's scope
 * onto the current media list. rememberPermanentDeleteRequester returns a callback that drives a
 * queue of MediaStore delete prompts, in batches on Android R and newer and file by file before
 * that, and logs one summary per request.
 */
package com.jalnetra.photo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeScope
import com.jalnetra.photo.domain.OrganizeSession
import com.jalnetra.photo.domain.OrganizeTask
import com.jalnetra.photo.ui.components.GlassCard
import com.jalnetra.photo.ui.theme.ink
import com.jalnetra.photo.ui.theme.localAppAccent
import com.jalnetra.photo.ui.theme.localThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable
import java.time.Instant
import java.time.ZoneId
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
import androidx.compose.runtime.State
import com.jalnetra.photo.data.local.CompressionHistoryEntity
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.domain.AchievementOverview
import com.jalnetra.photo.domain.AchievementSummary
import com.jalnetra.photo.domain.SimilarityIndexState
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.auth.MembershipFeature
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.data.ocr.ScreenshotTextIndex
import com.jalnetra.photo.data.remote.PhotoApi
import com.jalnetra.photo.data.remote.RemoteAnnouncement
import com.jalnetra.photo.data.update.AppUpdateManager
import com.jalnetra.photo.data.update.AppUpdateState
import com.jalnetra.photo.domain.VideoThreshold
import com.jalnetra.photo.domain.isOnThisDay
import com.jalnetra.photo.ui.announcement.AnnouncementStore
import com.jalnetra.photo.ui.components.Tab
import com.jalnetra.photo.ui.profile.ProfileSubPage
import com.jalnetra.photo.ui.theme.AppThemePreset
import com.jalnetra.photo.ui.theme.AuroraBackground
import com.jalnetra.photo.ui.theme.PhotoTheme
import com.jalnetra.photo.widget.WidgetDestination
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * The app's root composable, started by MainActivity. It applies the stored theme preset, holds the
 * first-launch onboarding gate, and once onboarding is done wires the media view model, the
 * lifecycle and MediaStore observers, the page state and the widget destination into
 * PhotoAppSurfaceContent.
 */
@Composable
fun PhotoApp(
    mediaAccess: MediaAccessState,
    mediaPermissionResultToken: Int,
    onRequestMediaPermissions: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onRequestNotificationPermission: () -> Unit,
    widgetLaunchTarget: String?,
    onConsumeWidgetLaunchTarget: () -> Unit,
    onExitApp: () -> Unit
) {
    // viewModel() scopes the model to the nearest ViewModelStoreOwner, so the same MediaViewModel
    // outlives recompositions and configuration changes, and the onboarding branch and
    // PhotoAppHost share it.
    val viewModel: MediaViewModel = viewModel()
    // The scope belongs to PhotoApp's composition. Coroutines launched through it by either branch
    // are cancelled when PhotoApp leaves composition.
    val scope = rememberCoroutineScope()
    // Until the settings flow emits, appTheme holds the initial value given here, so the first
    // frames may use a different preset from the stored one.
    val appTheme by viewModel.settings.appTheme.collectAsState(initial = "")
    // null until DataStore answers, so neither onboarding nor the tabs flash before it is known.
    val onboardingVersion by viewModel.settings.onboardingVersion.collectAsState(initial = null)
    val preset = AppThemePreset.fromStorage(appTheme)
    // After the system has answered once without granting anything, the card's button opens the
    // app's settings page, where the permission can still be granted.
    val onRequestMediaAccess = if (mediaPermissionResultToken > 0 && !mediaAccess.hasAnyAccess) onOpenAppSettings else onRequestMediaPermissions
    // The theme and background wrap every branch, including the blank one, so the backdrop is
    // already drawn while the onboarding version loads.
    PhotoTheme(preset) {
        AuroraBackground(preset = preset) {
            val version = onboardingVersion
            // The null check must come first: the comparison below only runs once a real stored
            // version is known.
            when {
                // Draws nothing while the stored onboarding version is still loading.
                version == null -> Unit
                // Any stored version below the current one replays onboarding. It always gets the
                // direct permission request rather than the settings fallback chosen above, and
                // declining privacy exits the app.
                version < SettingsStore.CURRENT_ONBOARDING_VERSION -> FirstLaunchContent(
                    mediaAccess = mediaAccess,
                    mediaPermissionResultToken = mediaPermissionResultToken,
                    onRequestMediaAccess = onRequestMediaPermissions,
                    onDeclinePrivacy = onExitApp,
                    scope = scope,
                    viewModel = viewModel
                )
                else -> PhotoAppHost(viewModel, scope, mediaAccess, onRequestMediaAccess, onRequestNotificationPermission, widgetLaunchTarget, onConsumeWidgetLaunchTarget)
            }
        }
    }
}

/**
 * Runs the main app after onboarding. It starts side effects keyed on access, lifecycle owner,
 * user and widget target. It keeps every page flag in remembered state, routes the back button
 * through those flags in a fixed priority, and passes all state and view-model flows to
 * PhotoAppSurfaceContent.
 */
@Composable
private fun PhotoAppHost(
    viewModel: MediaViewModel,
    scope: CoroutineScope,
    mediaAccess: MediaAccessState,
    onRequestMediaAccess: () -> Unit,
    onRequestNotificationPermission: () -> Unit,
    widgetLaunchTarget: String?,
    onConsumeWidgetLaunchTarget: () -> Unit
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // A change of access (granted, revoked, limited) rescans at once.
    LaunchedEffect(mediaAccess) {
        // Full access is pushed before scanning, so the scan started next already sees the current
        // access level. With no access at all, no scan is started.
        viewModel.setFullMediaAccess(mediaAccess.hasFullAccess)
        if (mediaAccess.hasAnyAccess) viewModel.scan(reason = "media_access_changed")
    }
    // The block must return a DisposableEffectResult, so registerLifecycleObserver returns the
    // dispose step. A new lifecycle owner disposes the old registration and registers again.
    DisposableEffect(owner) { registerLifecycleObserver(owner, context, scope, viewModel) }
    // Keyed on both access and owner, so the MediaStore observers are removed and registered again
    // whenever access changes, for example from limited to full.
    DisposableEffect(mediaAccess, owner) { registerMediaObservers(mediaAccess, context, owner, viewModel) }
    // Each hint emitted by the view model is handed to a ToastCollector for as long as
    // PhotoAppHost stays composed.
    LaunchedEffect(viewModel) { viewModel.similarityActionHint.collect(ToastCollector(context)) }
    val session by AuthSessionStore.session.collectAsState()
    val userId = session?.user?.userId
    // userId is null when there is no session or no user. Logging out therefore also reaches
    // onAuthUserChanged, with null.
    LaunchedEffect(userId) { viewModel.onAuthUserChanged(userId) }
    // Only an explicit isVip of true counts. A null session, a null user or false all give false.
    val isMember = session?.user?.isVip == true
    val announcements = remember { mutableStateOf<List<RemoteAnnouncement>>(emptyList()) }
    // Runs once per PhotoAppHost. A failed announcement fetch is swallowed by runCatching and
    // leaves the list empty, and the update check still runs after it either way.
    LaunchedEffect(Unit) {
        runCatching { PhotoApi.announcements() }.onSuccess { announcements.value = AnnouncementStore.unseen(context, it) }
        AppUpdateManager.checkForUpdate(context)
    }
    val appUpdateState = AppUpdateManager.state.collectAsState()
    // A release counts as prompted in the Available, Downloading and Ready states. Any other
    // update state yields null, which also turns forceUpdateActive off further down.
    val promptedRelease = when (val update = appUpdateState.value) {
        is AppUpdateState.Available -> update.release
        is AppUpdateState.Downloading -> update.release
        is AppUpdateState.Ready -> update.release
        else -> null
    }
    val media = viewModel.media.collectAsState()
    val similarPhotos = viewModel.similarPhotos.collectAsState()
    val videoThresholdMb = viewModel.videoThresholdMb.collectAsState()
    val scanCompleted by viewModel.scanCompleted.collectAsState()
    // Screenshot text search: once switched on, the screenshots already there are read, then each new scan's, in the foreground.
    val textSearchRevision by ScreenshotTextIndex.settingsRevision.collectAsState()
    // A change of the text-search setting or of the media list restarts this effect, which cancels
    // an update still in progress and starts over with the new list.
    LaunchedEffect(textSearchRevision, media.value) { ScreenshotTextIndex.update(context, media.value) }
    val organizing = remember { mutableStateOf<OrganizeSession?>(null) }
    val membershipPrompt = remember { mutableStateOf<MembershipFeature?>(null) }
    val searchPreview = remember { mutableStateOf<MediaPreviewSession?>(null) }
    // Only the tab is saveable, so it survives activity recreation. The page flags below use plain
    // remember and reset to closed when the composition is rebuilt.
    val tab = rememberSaveable { mutableStateOf(Tab.HOME) }
    val profileSubPage = remember { mutableStateOf<ProfileSubPage?>(null) }
    val showRecycleBin = remember { mutableStateOf(false) }
    val showAchievements = remember { mutableStateOf(false) }
    val showFolderOrganize = remember { mutableStateOf(false) }
    val showOrganized = remember { mutableStateOf(false) }
    val showFavorites = remember { mutableStateOf(false) }
    val returnToMembershipAfterLogin = remember { mutableStateOf(false) }
    val selectedActivityId = remember { mutableStateOf<Long?>(null) }
    val selectedAnnouncement = remember { mutableStateOf<RemoteAnnouncement?>(null) }
    // With the recycle bin off, opening an organize session warns that swipe deletes can't be undone, until "don't show again".
    val showPermanentDeleteWarning = remember { mutableStateOf(false) }
    // Keyed on whether a session exists, not on the session itself. Switching from one open
    // session straight to another does not restart it, so it runs only when a session opens or
    // closes.
    LaunchedEffect(organizing.value != null) {
        // An organize page open is one achievement session; closing it ends the session.
        viewModel.setAchievementSessionActive(organizing.value != null)
        // The suppress flag is read with first(), a one-time suspend read of the settings flow.
        // The warning is shown only when a session just opened, the recycle bin is off, and the
        // user has not suppressed it.
        if (organizing.value != null && !viewModel.recycleBinEnabled.value && !viewModel.settings.suppressPermanentDeleteWarning.first()) showPermanentDeleteWarning.value = true
    }

    // A widget card opens its page once the first scan has listed the media.
    LaunchedEffect(widgetLaunchTarget, scanCompleted) {
        val target = widgetLaunchTarget ?: return@LaunchedEffect
        // Every target except HOME waits for scanCompleted. Example: a SCREENSHOTS tap before the
        // first scan returns early, and the effect runs again when scanCompleted turns true.
        if (target != WidgetDestination.HOME && !scanCompleted) return@LaunchedEffect
        // The Fixed scope stores the URI strings of the chosen items. resolveOrganizeItems later
        // matches the session against current media through those URIs.
        fun open(task: OrganizeTask, items: List<MediaItem>, label: String) {
            organizing.value = OrganizeSession(task, items, OrganizeScope.Fixed(label, items.mapTo(linkedSetOf()) { it.uri.toString() }))
        }
        fun preview(type: MediaType) {
            val items = media.value.filter { it.type == type }
            // Picks a random start index within the filtered list. An empty list opens no preview.
            if (items.isNotEmpty()) searchPreview.value = MediaPreviewSession(items, items.indices.random())
        }
        // The tab is forced to HOME first, so the opened session or preview sits on top of the
        // home tab.
        tab.value = Tab.HOME
        when (target) {
            WidgetDestination.SCREENSHOTS -> open(OrganizeTask.Swipe, media.value.filter { it.isScreenshot }, "截图")
            WidgetDestination.SIMILAR -> open(OrganizeTask.SimilarPhoto, similarPhotos.value, "相似照片")
            // A video qualifies when its size is at or above the byte count VideoThreshold derives
            // from the user's megabyte setting.
            WidgetDestination.BIG_VIDEO -> open(OrganizeTask.BigVideo, media.value.filter { it.type == MediaType.VIDEO && it.size >= VideoThreshold.bytes(videoThresholdMb.value) }, "超大视频")
            WidgetDestination.ON_THIS_DAY ->
                if (isMember) open(OrganizeTask.Swipe, media.value.filter { it.isOnThisDay() }, "往年今日")
                else membershipPrompt.value = MembershipFeature.ON_THIS_DAY
            WidgetDestination.RANDOM_PHOTO -> preview(MediaType.PHOTO)
            WidgetDestination.RANDOM_VIDEO -> preview(MediaType.VIDEO)
        }
        // The target is consumed only after it has been handled. An early return above leaves it
        // pending for the next run of the effect.
        onConsumeWidgetLaunchTarget()
    }

    // Back closes the top page first (the same order the router draws them in), then returns to home.
    val onTopPage = organizing.value != null || searchPreview.value != null || showFolderOrganize.value || showAchievements.value ||
        showOrganized.value || showFavorites.value || showRecycleBin.value || profileSubPage.value != null
    // On the home tab with nothing open, the handler is disabled, so back falls through to the
    // system.
    BackHandler(enabled = onTopPage || tab.value != Tab.HOME) {
        when {
            // The preview is checked before the organize session, so a preview opened over a
            // session closes first and the session stays open.
            searchPreview.value != null -> searchPreview.value = null
            organizing.value != null -> organizing.value = null
            showFolderOrganize.value -> showFolderOrganize.value = false
            showAchievements.value -> showAchievements.value = false
            showOrganized.value -> showOrganized.value = false
            showFavorites.value -> showFavorites.value = false
            showRecycleBin.value -> showRecycleBin.value = false
            // A profile sub-page closes through closeProfileSubPage, which also receives the
            // login-return flag, the selected activity and the selected announcement.
            profileSubPage.value != null -> closeProfileSubPage(profileSubPage, returnToMembershipAfterLogin, selectedActivityId, selectedAnnouncement)
            else -> tab.value = Tab.HOME
        }
    }
    LaunchedEffect(tab.value, organizing.value, profileSubPage.value) {
        // The logged screen name prefers the open organize task's title, then the profile
        // sub-page, then the tab.
        AppLogger.updateScreen(organizing.value?.task?.title ?: profileSubPage.value?.name ?: tab.value.name)
    }

    // Every dependency is passed explicitly. States created inline with remember here, such as the
    // reset token and crash-dialog flags, live as long as PhotoAppHost. showCrashDialog starts
    // from whether crash reports existed when it was first composed.
    PhotoAppSurfaceContent(
        mediaAccess = mediaAccess,
        viewModel = viewModel,
        similarPhotoListState = rememberLazyListState(),
        bigVideoListState = rememberLazyListState(),
        recycleBinEnabled = viewModel.recycleBinEnabled.collectAsState(),
        requestPermanentDelete = rememberPermanentDeleteRequester(viewModel),
        context = context,
        onRequestNotificationPermission = onRequestNotificationPermission,
        compressionTasks = viewModel.videoCompressionTasks.collectAsState(),
        onRequestMediaAccess = onRequestMediaAccess,
        isMember = isMember,
        folderPhotos = media.value.filter { it.type == MediaType.PHOTO },
        folderVideos = media.value.filter { it.type == MediaType.VIDEO },
        scope = scope,
        promptedAnnouncement = announcements.value.firstOrNull(),
        forceUpdateActive = promptedRelease?.forceUpdate == true,
        promptedRelease = promptedRelease,
        organizing = organizing,
        media = media,
        organizeResetToken = remember { mutableStateOf(0) },
        similarPhotos = similarPhotos,
        videoThresholdMb = videoThresholdMb,
        organizedUris = viewModel.organizedUris.collectAsState(),
        organizeStatuses = viewModel.organizeStatuses.collectAsState(),
        favoriteUris = viewModel.favoriteUris.collectAsState(),
        immersiveBackgroundEnabled = viewModel.immersiveBackgroundEnabled.collectAsState(),
        compressionHistory = viewModel.videoCompressionHistory.collectAsState(),
        similarityIndexState = viewModel.similarityIndexState.collectAsState(),
        similarityIndexCurrent = viewModel.similarityIndexCurrent.collectAsState(),
        excludedSimilarityGroupCount = viewModel.excludedSimilarityGroupCount.collectAsState(),
        compressionStorageWarning = remember { mutableStateOf(null) },
        membershipPrompt = membershipPrompt,
        showRecycleBin = showRecycleBin,
        showAchievements = showAchievements,
        showFolderOrganize = showFolderOrganize,
        folderOrganizeType = remember { mutableStateOf(MediaType.PHOTO) },
        achievementOverview = viewModel.achievementOverview.collectAsState(),
        showOrganized = showOrganized,
        showFavorites = showFavorites,
        favoriteMedia = viewModel.favoriteMedia.collectAsState(),
        profileSubPage = profileSubPage,
        returnToMembershipAfterLogin = returnToMembershipAfterLogin,
        selectedActivityId = selectedActivityId,
        selectedAnnouncement = selectedAnnouncement,
        tabStateHolder = rememberSaveableStateHolder(),
        tab = tab,
        albumListState = rememberLazyListState(),
        videoListState = rememberLazyListState(),
        profileListState = rememberLazyListState(),
        searchPreview = searchPreview,
        recycleBinItemCount = viewModel.deleteCount.collectAsState(),
        reclaimableBytes = viewModel.reclaimableBytes.collectAsState(),
        achievementStartedAt = viewModel.achievementStart.collectAsState(),
        achievements = viewModel.achievementSummary.collectAsState(),
        organizedCount = viewModel.organizeCount.collectAsState(),
        showCrashDialog = remember { mutableStateOf(LogReporter.hasCrashReports()) },
        reporting = remember { mutableStateOf(false) },
        showCrashDetail = remember { mutableStateOf(false) },
        announcements = announcements,
        appUpdateState = appUpdateState,
        showPermanentDeleteWarning = showPermanentDeleteWarning
    )
}

/**
 * Shows a card with a heading, an explanation that media is read only on the device, and a
 * full-width accent button. Tapping the button calls onAuthorize without a ripple.
 */
@Composable
internal fun MediaAccessRequiredState(
    modifier: Modifier = Modifier,
    onAuthorize: () -> Unit
) {
    // Reads the theme's chrome and accent colours from composition locals, so the card follows the
    // active preset.
    val chrome = localThemeChrome.current
    val accent = localAppAccent.current
    GlassCard(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text("需要访问照片和视频", color = chrome.onBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(9.dp))
            Text(
                "授权后才能读取设备中的照片和视频。媒体内容仅在本机处理，不会上传。",
                color = chrome.muted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
            Spacer(Modifier.height(20.dp))
            // The clickable modifier sits before the inner padding, so the whole padded button
            // area receives taps.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(accent, RoundedCornerShape(15.dp))
                    .noRippleClickable(onAuthorize)
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("去授权", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Resolves which current media belong to a session. Month and Folder scopes filter the live media
 * list. Fixed and Random scopes keep the saved items, in their saved order, that still exist in
 * the media list.
 */
internal fun resolveOrganizeItems(session: OrganizeSession, media: List<MediaItem>): List<MediaItem> {
    return when (val scope = session.scope) {
        is OrganizeScope.Month -> media.filter {
            // Only VideoSwipe tasks select videos; every other task selects photos.
            val expectedType = if (session.task is OrganizeTask.VideoSwipe) MediaType.VIDEO else MediaType.PHOTO
            if (it.type != expectedType) false else {
                // The month is taken in the device's current time zone. A photo captured at 23:30
                // UTC on a month's last day counts toward the next month on a UTC+8 device.
                val zoned = Instant.ofEpochMilli(it.capturedAt).atZone(ZoneId.systemDefault())
                zoned.year == scope.year && zoned.monthValue == scope.month
            }
        }
        is OrganizeScope.Folder -> media.filter {
            val expectedType = if (session.task is OrganizeTask.VideoSwipe) MediaType.VIDEO else MediaType.PHOTO
            // Folder paths compare case-insensitively, so paths that differ only in letter case
            // select the same items.
            it.type == expectedType && it.relativePath.equals(scope.relativePath, ignoreCase = true)
        }
        // Saved session items are matched to the current media by URI; missing ones are dropped.
        is OrganizeScope.Fixed -> {
            // If two media items share a URI string, associateBy keeps the last one.
            val byUri = media.associateBy { it.uri.toString() }
            // Saved items no longer present are dropped. Entries that are found come from the
            // current list, so they carry fresh metadata.
            session.items.mapNotNull { byUri[it.uri.toString()] }
        }
        is OrganizeScope.Random -> {
            val byUri = media.associateBy { it.uri.toString() }
            session.items.mapNotNull { byUri[it.uri.toString()] }
        }
    }
}

// Returns a callback that asks the system to delete the given media permanently,
// batch by batch, and reacts to the user's answer.
@Composable
internal fun rememberPermanentDeleteRequester(
    model: MediaViewModel,
    onDone: () -> Unit = {},
): (List<String>) -> Unit {
    // The context supplies the content resolver for delete requests and toasts. The scope runs the
    // legacy deletes and is cancelled when this composable leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The queue outlives each system prompt, so it is kept in remembered
    // snapshot state across recompositions.
    val onDoneState = rememberUpdatedState(onDone)
    // Paths queued for the system that have not yet been offered in a prompt.
    val pendingPermanentDeletePaths = remember { mutableStateOf<List<String>>(emptyList()) }
    // The batch currently shown in a system prompt. While it is non-empty, no new batch starts.
    val permanentDeletePaths = remember { mutableStateOf<List<String>>(emptyList()) }
    // Records that at least one batch was confirmed, so the final step knows to refresh media.
    val permanentDeletePending = remember { mutableStateOf(false) }
    // Non-null while a request is active. The final summary clears it, so the summary is logged
    // only once per request.
    val requestTag = remember { mutableStateOf<String?>(null) }
    val requestedCount = remember { mutableIntStateOf(0) }
    val confirmedCount = remember { mutableIntStateOf(0) }
    val requestStartedAtMs = remember { mutableLongStateOf(0L) }
    // Declared before the launcher because the result callback and the processor call each other.
    // The launcher keeps its latest callback, which calls the processor assigned in the same
    // composition.
    lateinit var processModernQueue: () -> Unit

    val permissionResult =
        rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            val deletedPaths = permanentDeletePaths.readInFlightPaths()
            permanentDeletePaths.setInFlightPaths(emptyList())
            // Confirmed batches are finalized and counted. A cancelled non-empty batch calls
            // onDone. A result with no recorded paths does neither.
            if (result.resultCode == Activity.RESULT_OK && deletedPaths.isNotEmpty()) {
                model.finalizePermanentDelete(deletedPaths)
                confirmedCount.setConfirmedCount(confirmedCount.readConfirmedCount() + deletedPaths.size)
                permanentDeletePending.writePermanentPending(true)
            } else if (deletedPaths.isNotEmpty()) {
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
        // Starts a batch only on R or newer, with nothing in flight and something pending.
        // Otherwise it falls to the summary branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            permanentDeletePaths.readInFlightPaths().isEmpty() &&
            pendingPermanentDeletePaths.readPendingPaths().isNotEmpty()
        ) {
            val step = runCatching {
                // SystemDeleteQueue.next takes the pending list and a builder that turns a batch
                // of paths into a MediaStore delete intent. Its step reports accepted, skipped and
                // remaining paths plus the resulting intent sender.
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
                // A failure abandons the whole request: the in-flight batch is cleared, the user
                // is told, onDone runs, and the queue is emptied.
                permanentDeletePaths.setInFlightPaths(emptyList())
                Toast.makeText(context, "无法发起系统删除，请稍后重试", Toast.LENGTH_SHORT).show()
                onDoneState.readOnDone()()
                pendingPermanentDeletePaths.setPendingPaths(emptyList())
                // With the queue now empty, this call goes to the summary branch, which logs the
                // request and clears its tag.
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
                // Recording the accepted paths before launching lets the result callback know
                // exactly which paths the user approved.
                permanentDeletePaths.setInFlightPaths(step.accepted)
                AppLogger.event(
                    "SystemDelete", "permission_request", "start", requestTag.readRequestTag(),
                    mapOf("batchSize" to step.accepted.size, "remaining" to pendingPermanentDeletePaths.readPendingPaths().size, "sdk" to Build.VERSION.SDK_INT),
                )
                permissionResult.launch(IntentSenderRequest.Builder(intentSender).build())
            } else {
                permanentDeletePaths.setInFlightPaths(emptyList())
                // The toast and onDone fire only when the queue is exhausted, something was
                // skipped, and nothing has been confirmed in this request.
                if (pendingPermanentDeletePaths.readPendingPaths().isEmpty() && step.skipped.isNotEmpty() && !permanentDeletePending.readPermanentPending()) {
                    // Nothing could be handed to the system; tell the user
                    // instead of silently doing nothing.
                    Toast.makeText(context, "有些文件无法发起系统删除，已跳过", Toast.LENGTH_SHORT).show()
                    onDoneState.readOnDone()()
                }
                // Continues with the remaining paths, or logs the summary once they are gone.
                processModernQueue()
            }
        } else{
            // Once the queue is drained, log the whole request and refresh if
            // anything was deleted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                permanentDeletePaths.readInFlightPaths().isEmpty() && requestTag.readRequestTag() != null
            ) {
                // The flag is read before it is reset, so the refresh decision survives the reset.
                val hadPendingMedia = permanentDeletePending.readPermanentPending()
                permanentDeletePending.writePermanentPending(false)
                AppLogger.event(
                    "SystemDelete", "permanent_delete",
                    if (confirmedCount.readConfirmedCount() > 0) "success" else "cancel",
                    requestTag.readRequestTag(), mapOf(
                        "requested" to requestedCount.readRequestedCount(), "confirmed" to confirmedCount.readConfirmedCount(),
                        "durationMs" to System.currentTimeMillis() - requestStartedAtMs.readStartedAtMs()))
                requestTag.setRequestTag(null)
                // Media is refreshed only when some batch was actually confirmed.
                if (hadPendingMedia) model.refreshAfterPermanentDelete()
            }
        }
    }
    // Before Android R, files are deleted one at a time; a
    // RecoverableSecurityException prompt grants access for a retry.
    val legacyQueuedPaths = remember { mutableStateOf<List<String>>(emptyList()) }
    // At most one legacy path waits on a system prompt at a time.
    val legacyInFlightPath = remember { mutableStateOf<String?>(null) }
    val legacyDeletePending = remember { mutableStateOf(false) }
    val legacyRequestTag = remember { mutableStateOf<String?>(null) }
    val legacyRequestedCount = remember { mutableIntStateOf(0) }
    val legacyConfirmedCount = remember { mutableIntStateOf(0) }
    val legacyStartedAtMs = remember { mutableLongStateOf(0L) }
    lateinit var processLegacyQueue: () -> Unit
    // Handles the user's answer to a RecoverableSecurityException prompt for the in-flight legacy
    // path.
    val legacyDeleteResult =
        rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            val path = legacyInFlightPath.value
            legacyInFlightPath.value = null
            // Access was granted: the same path is put back at the front of the queue. A refusal
            // calls onDone, and the path is not retried.
            if (result.resultCode == Activity.RESULT_OK && path != null) {
                // Access was granted; try the same file again.
                legacyQueuedPaths.value = listOf(path) + legacyQueuedPaths.value
            } else if (path != null) {
                onDoneState.readOnDone()()
            }
            // Processing resumes whatever the answer was, so the queue drains and the summary is
            // logged.
            processLegacyQueue()
        }
    // Takes the next queued path and deletes it on the IO dispatcher. When the queue is empty and
    // nothing is in flight, it logs the request's summary instead.
    processLegacyQueue = {
        val next = legacyQueuedPaths.value.firstOrNull()
        if (legacyInFlightPath.value == null && next != null) {
            // The path is removed from the queue before the coroutine starts, so it is not picked
            // up again while its delete runs.
            legacyQueuedPaths.value = legacyQueuedPaths.value.drop(1)
            scope.launch {
                val error = runCatching {
                    withContext(Dispatchers.IO) {
                        context.contentResolver.delete(Uri.parse(next), null, null)
                    }
                }.exceptionOrNull()
                // Only Q and newer can recover through a user prompt. On older versions every
                // delete error is logged and skipped.
                val sender = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && error is RecoverableSecurityException) {
                    error.userAction.actionIntent.intentSender
                } else {
                    null
                }
                if (error == null) {
                    model.finalizePermanentDelete(listOf(next))
                    // Each confirmed legacy path adds one to the count and marks that media must
                    // be refreshed at the end.
                    legacyConfirmedCount.intValue += 1
                    legacyDeletePending.value = true
                } else if (sender != null) {
                    legacyInFlightPath.value = next
                    legacyDeleteResult.launch(IntentSenderRequest.Builder(sender).build())
                    // Stops the chain here. The result callback resumes processing once the user
                    // answers.
                    return@launch
                } else {
                    AppLogger.event(
                        "SystemDelete", "permission_request", "failure", legacyRequestTag.value,
                        mapOf("error" to error.javaClass.simpleName, "message" to error.message),
                    )
                }
                // Moves on to the next path after a success or an unrecoverable error.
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
            // Clearing the tag ensures later calls with an empty queue do not log the summary
            // again.
            legacyRequestTag.value = null
            if (hadPendingMedia) model.refreshAfterPermanentDelete()
        }
    }
    // Each call starts a new request with an 8-character tag. It resets the counters and start
    // time and replaces, rather than extends, any queue still pending for that platform path.
    return { uris: List<String> ->
        val tag = UUID.randomUUID().toString().take(8)
        // R and newer use batched MediaStore delete requests. Older versions delete one file at a
        // time through the content resolver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestTag.setRequestTag(tag)
            requestedCount.intValue = uris.size
            confirmedCount.setConfirmedCount(0)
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

/**
 * Also public, and returns null when no request is active.
 */
fun MutableState<String?>.readRequestTag(): String? = value

private fun MutableIntState.readRequestedCount(): Int = intValue

private fun MutableIntState.readConfirmedCount(): Int = intValue

private fun MutableLongState.readStartedAtMs(): Long = longValue

private fun MutableState<List<String>>.setPendingPaths(paths: List<String>) { value = paths }

private fun MutableState<List<String>>.setInFlightPaths(paths: List<String>) { value = paths }

private fun MutableState<String?>.setRequestTag(tag: String?) { value = tag }

private fun MutableIntState.setConfirmedCount(count: Int) { intValue = count }

/**
 * onDone is held through rememberUpdatedState, so a result arriving after recomposition calls the
 * newest handler rather than the one captured at first composition.
 */
private fun State<() -> Unit>.readOnDone(): () -> Unit = value

// Re-invoke the composables when their restart scope is recomposed.
@Composable
private fun crashReportDialogContent209(
    visible: Boolean,
    auto: Boolean,
    log: String,
    onDismiss: () -> Unit,
    onUpload: () -> Unit,
    onSave: () -> Unit
) {
    // onDismiss, onUpload and onSave all have the type () -> Unit, so they are passed by name.
    CrashReportDialog(visible, auto, log, onReport = onUpload, onDismiss = onDismiss, onToggleDetail = onSave)
}

/**
 * Forwards the modifier and the authorize callback unchanged to MediaAccessRequiredState.
 */
@Composable
private fun mediaAccessRequiredContent142(
    modifier: Modifier,
    onAuthorize: () -> Unit
) {
    MediaAccessRequiredState(modifier, onAuthorize)
}

/**
 * Arguments pass to PhotoApp by position. similarityAnalysisCount becomes
 * mediaPermissionResultToken, selectedTopLevelRoute becomes widgetLaunchTarget, and
 * onAddVideoRequested becomes onExitApp.
 */
@Composable
private fun photoAppContent141(
    mediaAccessState: MediaAccessState,
    similarityAnalysisCount: Int,
    restartPreview: () -> Unit,
    onboardingShown: () -> Unit,
    onRequestAuthorizationEnabledChange: () -> Unit,
    selectedTopLevelRoute: String,
    setSelectedTopLevelRoute: () -> Unit,
    onAddVideoRequested: () -> Unit
) {
    // The forwarded eight arguments match PhotoApp's eight parameters one for one, by position.
    PhotoApp(mediaAccessState, similarityAnalysisCount, restartPreview, onboardingShown, onRequestAuthorizationEnabledChange, selectedTopLevelRoute, setSelectedTopLevelRoute, onAddVideoRequested)
}

/**
 * Has the same body as photoAppContent141, with the same positional mapping onto PhotoApp's
 * parameters.
 */
@Composable
private fun photoAppContent25(
    mediaAccessState: MediaAccessState,
    similarityAnalysisCount: Int,
    restartPreview: () -> Unit,
    onboardingShown: () -> Unit,
    onRequestAuthorizationEnabledChange: () -> Unit,
    selectedTopLevelRoute: String,
    setSelectedTopLevelRoute: () -> Unit,
    onAddVideoRequested: () -> Unit
) {
    PhotoApp(mediaAccessState, similarityAnalysisCount, restartPreview, onboardingShown, onRequestAuthorizationEnabledChange, selectedTopLevelRoute, setSelectedTopLevelRoute, onAddVideoRequested)
}

/**
 * Identical to photoAppContent25, including how each argument lands on PhotoApp's parameter at the
 * same position.
 */
@Composable
private fun photoAppContent26(
    mediaAccessState: MediaAccessState,
    similarityAnalysisCount: Int,
    restartPreview: () -> Unit,
    onboardingShown: () -> Unit,
    onRequestAuthorizationEnabledChange: () -> Unit,
    selectedTopLevelRoute: String,
    setSelectedTopLevelRoute: () -> Unit,
    onAddVideoRequested: () -> Unit
) {
    PhotoApp(mediaAccessState, similarityAnalysisCount, restartPreview, onboardingShown, onRequestAuthorizationEnabledChange, selectedTopLevelRoute, setSelectedTopLevelRoute, onAddVideoRequested)
}

/**
 * Returns the state's current value. When called during composition, the snapshot read makes that
 * scope recompose when the value changes.
 */
private fun readSimilarityIndexState(property: State<SimilarityIndexState>): SimilarityIndexState = property.value

/**
 * Like the other read helpers, it only returns value and adds no default or fallback.
 */
private fun readBoolean117(property: State<Boolean>): Boolean = property.value

private fun readInt118(property: State<Int>): Int = property.value

/**
 * Returns the list held by the state as it is, without copying or filtering.
 */
private fun readMediaItems119(property: State<List<MediaItem>>): List<MediaItem> = property.value

private fun readInt120(property: State<Int>): Int = property.value

/**
 * Has the same behaviour as readInt118 and readInt120, written with a block body.
 */
private fun readInt121(property: State<Int>): Int {
    return property.value
}

/**
 * Returns the current list of compression task entities held by the state.
 */
private fun readVideoTasks122(property: State<List<VideoCompressionTaskEntity>>): List<VideoCompressionTaskEntity> {
    return property.value
}

/**
 * Returns the current compression history list held by the state.
 */
private fun readHistory123(property: State<List<CompressionHistoryEntity>>): List<CompressionHistoryEntity> {
    return property.value
}

/**
 * Returns the current set of strings held by the state.
 */
private fun readStringSet124(property: State<Set<String>>): Set<String> {
    return property.value
}

private fun readMediaItems125(property: State<List<MediaItem>>): List<MediaItem> {
    return property.value
}

private fun readBoolean126(property: State<Boolean>): Boolean {
    return property.value
}

private fun readInt127(property: State<Int>): Int {
    return property.value
}

/**
 * Returns the boxed Long state's value, unlike the MutableLongState setters below, which use
 * longValue.
 */
private fun readLong128(property: State<Long>): Long {
    return property.value
}

private fun readInt129(property: State<Int>): Int {
    return property.value
}

/**
 * Returns the current achievement summary, which is non-null by the state's type.
 */
private fun readAchievementSummary130(property: State<AchievementSummary>): AchievementSummary {
    return property.value
}

private fun readLong131(property: State<Long>): Long {
    return property.value
}

/**
 * The overview state is nullable, so callers must handle null.
 */
private fun readAchievementOverview132(property: State<AchievementOverview?>): AchievementOverview? {
    return property.value
}

private fun readLong133(property: State<Long>): Long {
    return property.value
}

private fun readBoolean134(property: State<Boolean>): Boolean {
    return property.value
}

private fun readBoolean135(property: State<Boolean>): Boolean {
    return property.value
}

/**
 * Returns the stored action, or null when no action is stored. Callers must check before invoking
 * it.
 */
private fun readPermanentDeleteAction151(property: State<(() -> Unit)?>): (() -> Unit)? {
    return property.value
}

/**
 * Replaces the whole list. Snapshot readers of the state see the new list on their next
 * recomposition.
 */
private fun setPathList154(property: MutableState<List<String>>, value: List<String>) {
    property.value = value
}

private fun setPathList157(property: MutableState<List<String>>, value: List<String>) {
    property.value = value
}

/**
 * Replaces the text held by the state.
 */
private fun setText163(property: MutableState<String>, value: String) {
    property.value = value
}

/**
 * Writes through intValue, the unboxed accessor of MutableIntState.
 */
private fun setIntState166(property: MutableIntState, value: Int) {
    property.intValue = value
}

private fun setIntState169(property: MutableIntState, value: Int) {
    property.intValue = value
}

/**
 * Writes through longValue, the unboxed accessor of MutableLongState.
 */
private fun setLongState172(property: MutableLongState, value: Long) {
    property.longValue = value
}

/**
 * Same as setPathList154 and setPathList157: the list is replaced, not merged.
 */
private fun setPathList180(property: MutableState<List<String>>, value: List<String>) {
    property.value = value
}

private fun setText183(property: MutableState<String>, value: String) {
    property.value = value
}

private fun setText189(property: MutableState<String>, value: String) {
    property.value = value
}

/**
 * Same write as setIntState166 and setIntState169, through the unboxed intValue.
 */
private fun setIntState192(property: MutableIntState, value: Int) {
    property.intValue = value
}

private fun setIntState195(property: MutableIntState, value: Int) {
    property.intValue = value
}

/**
 * Same as setLongState172: the value is stored through the unboxed longValue.
 */
private fun setLongState198(property: MutableLongState, value: Long) {
    property.longValue = value
}
