/*
 * Draws the app's whole top-level screen as a composable function object. Each call of invoke
 * shows one full-screen page, picked by a priority chain of flags: the organize session first,
 * then folder organize, achievements, organized history, favorites, recycle bin, a profile
 * sub-page, and last the tabbed main area with bottom navigation. Dialogs and the search preview
 * are then layered over it. Navigation only writes to the MutableState holders passed in, so the
 * caller owns all of that state. Delete actions go to the view model when the recycle bin is on
 * and to requestPermanentDelete when it is off, and compression enqueues and retries must first
 * pass a storage preflight.
 */
package com.jalnetra.photo

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalnetra.photo.data.CompressionStorageCheck
import com.jalnetra.photo.data.CompressionStorageGuard
import com.jalnetra.photo.data.auth.DailyOrganizeQuota
import com.jalnetra.photo.data.auth.MembershipFeature
import com.jalnetra.photo.data.local.CompressionHistoryEntity
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.data.remote.RemoteAnnouncement
import com.jalnetra.photo.data.update.AppRelease
import com.jalnetra.photo.data.update.AppUpdateManager
import com.jalnetra.photo.data.update.AppUpdateState
import com.jalnetra.photo.domain.AchievementOverview
import com.jalnetra.photo.domain.AchievementSummary
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeScope
import com.jalnetra.photo.domain.OrganizeSession
import com.jalnetra.photo.domain.OrganizeStatus
import com.jalnetra.photo.domain.OrganizeTask
import com.jalnetra.photo.domain.SimilarityIndexState
import com.jalnetra.photo.domain.VideoThreshold
import com.jalnetra.photo.ui.achievement.AchievementScreen
import com.jalnetra.photo.ui.album.FolderOrganizeScreen
import com.jalnetra.photo.ui.announcement.AnnouncementDialog
import com.jalnetra.photo.ui.announcement.AnnouncementStore
import com.jalnetra.photo.ui.components.AppMessageDialog
import com.jalnetra.photo.ui.components.SystemNoticeDialog
import com.jalnetra.photo.ui.components.Tab
import com.jalnetra.photo.ui.components.Nav
import com.jalnetra.photo.ui.favorites.FavoritesScreen
import com.jalnetra.photo.ui.home.MediaViewModel
import com.jalnetra.photo.ui.organize.OrganizeScreen
import com.jalnetra.photo.ui.organize.components.ImagePreviewMode
import com.jalnetra.photo.ui.organized.OrganizedHistoryScreen
import com.jalnetra.photo.ui.profile.ProfileSubPage
import com.jalnetra.photo.ui.profile.ProfileSupportPage
import com.jalnetra.photo.ui.recyclebin.RecycleBinScreen
import com.jalnetra.photo.ui.update.UpdatePromptDialog
import com.jalnetra.photo.ui.util.formatBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PhotoAppContent(
    private val mediaAccess: MediaAccessState,
    private val viewModel: MediaViewModel,
    private val similarPhotoListState: LazyListState,
    private val bigVideoListState: LazyListState,
    private val recycleBinEnabled: State<Boolean>,
    private val requestPermanentDelete: (List<String>) -> Unit,
    private val context: Context,
    private val onRequestNotificationPermission: () -> Unit,
    private val compressionTasks: State<List<VideoCompressionTaskEntity>>,
    private val onRequestMediaAccess: () -> Unit,
    private val isMember: Boolean,
    private val folderPhotos: List<MediaItem>,
    private val folderVideos: List<MediaItem>,
    private val scope: CoroutineScope,
    private val promptedAnnouncement: RemoteAnnouncement?,
    private val forceUpdateActive: Boolean,
    private val promptedRelease: AppRelease?,
    private val organizing: MutableState<OrganizeSession?>,
    private val media: State<List<MediaItem>>,
    private val organizeResetToken: MutableState<Int>,
    private val similarPhotos: State<List<MediaItem>>,
    private val videoThresholdMb: State<Int>,
    private val organizedUris: State<Set<String>>,
    private val organizeStatuses: State<Map<String, OrganizeStatus>>,
    private val favoriteUris: State<Set<String>>,
    private val immersiveBackgroundEnabled: State<Boolean>,
    private val compressionHistory: State<List<CompressionHistoryEntity>>,
    private val similarityIndexState: State<SimilarityIndexState>,
    private val similarityIndexCurrent: State<Boolean>,
    private val excludedSimilarityGroupCount: State<Int>,
    private val compressionStorageWarning: MutableState<CompressionStorageCheck?>,
    private val membershipPrompt: MutableState<MembershipFeature?>,
    private val showRecycleBin: MutableState<Boolean>,
    private val showAchievements: MutableState<Boolean>,
    private val showFolderOrganize: MutableState<Boolean>,
    private val folderOrganizeType: MutableState<MediaType>,
    private val achievementOverview: State<AchievementOverview>,
    private val showOrganized: MutableState<Boolean>,
    private val showFavorites: MutableState<Boolean>,
    private val favoriteMedia: State<List<MediaItem>>,
    private val profileSubPage: MutableState<ProfileSubPage?>,
    private val returnToMembershipAfterLogin: MutableState<Boolean>,
    private val selectedActivityId: MutableState<Long?>,
    private val selectedAnnouncement: MutableState<RemoteAnnouncement?>,
    private val tabStateHolder: SaveableStateHolder,
    private val tab: MutableState<Tab>,
    private val albumListState: LazyListState,
    private val videoListState: LazyListState,
    private val profileListState: LazyListState,
    private val searchPreview: MutableState<MediaPreviewSession?>,
    private val recycleBinItemCount: State<Int>,
    private val reclaimableBytes: State<Long>,
    private val achievementStartedAt: State<Long>,
    private val achievements: State<AchievementSummary>,
    private val organizedCount: State<Int>,
    private val showCrashDialog: MutableState<Boolean>,
    private val reporting: MutableState<Boolean>,
    private val showCrashDetail: MutableState<Boolean>,
    private val announcements: MutableState<List<RemoteAnnouncement>>,
    private val appUpdateState: State<AppUpdateState>,
    private val showPermanentDeleteWarning: MutableState<Boolean>,
) : @Composable () -> Unit {
    // The order of the checks below sets which page wins. A page earlier in the chain hides every
    // later one while its flag is set.
    @Composable
    override fun invoke() {
    // While a session is present, the organize screen takes over, and the elvis branch below runs
    // only when organizing is null.
    organizing.value?.let { session ->
        val organizeItems = resolveOrganizeItems(session, media.value)
        OrganizeScreen(
            task = session.task,
            resetToken = organizeResetToken.value,
            scope = session.scope,
            photos = when (session.task) {
                // Similar-photo mode uses the precomputed list as it is, not the session's
                // resolved items.
                OrganizeTask.SimilarPhoto -> similarPhotos.value
                // Big-video mode rebuilds its list on each recomposition from the full media list
                // and the current threshold, so changing the threshold through onSetThresholdMb
                // takes effect at once.
                OrganizeTask.BigVideo -> media.value.filter {
                    // The comparison is inclusive, so a video whose size equals the converted
                    // threshold exactly is listed.
                    it.type == MediaType.VIDEO && it.size >= VideoThreshold.bytes(videoThresholdMb.value)
                }
                else -> organizeItems
            },
            allPhotos = media.value,
            organized = organizedUris.value,
            organizeStatuses = organizeStatuses.value,
            favorites = favoriteUris.value,
            immersiveBackground = immersiveBackgroundEnabled.value,
            recycleBinEnabled = recycleBinEnabled.value,
            similarPhotoListState = similarPhotoListState,
            bigVideoListState = bigVideoListState,
            onToggleFavorite = viewModel::toggleFavorite,
            onOrganize = { item, status ->
                onOrganizeItem(item, status, viewModel, recycleBinEnabled, requestPermanentDelete)
            },
            onUndo = viewModel::undoOrganizeResult,
            onResetResults = viewModel::resetOrganizeResults,
            onDeleteItems = viewModel::deleteItems,
            onOrganizeBatch = { items, status -> onOrganizeItems(items, status, viewModel, recycleBinEnabled, requestPermanentDelete) },
            onSaveResult = viewModel::saveOrganizeResults,
            compressionTasks = compressionTasks.value,
            compressionHistory = compressionHistory.value,
            videoThresholdMb = videoThresholdMb.value,
            onSetThresholdMb = viewModel::setVideoThresholdMb,
            onClearFinishedTasks = viewModel::clearFinishedVideoCompressionTasks,
            onRetryCompression = { taskId -> compressionTasks.value.firstOrNull { it.taskId == taskId }?.let {
                // A retry checks storage only against the stored estimatedOutputSize of that one
                // task, wrapped in a one-item list, not against the source items and profile as an
                // enqueue does. If no task has the given id, firstOrNull yields null and the retry
                // does nothing.
                val check = CompressionStorageGuard.evaluateEstimatedOutputs(context, listOf(it.estimatedOutputSize))
                // The retry is only forwarded to the view model when the preflight reports enough
                // space.
                if (check.sufficient) viewModel.retryVideoCompression(taskId)
                else {
                    // Setting this holder is what opens the storage dialog near the end of invoke.
                    // Nothing else is retried.
                    compressionStorageWarning.value = check
                    // The correlation id uses at most the first 8 characters of the task id, since
                    // take(8) returns the whole string when it is shorter.
                    AppLogger.event("Compression","storage_preflight","blocked", correlationId="cmp-${taskId.take(8)}", fields=mapOf("source" to "retry","availableBytes" to check.availableBytes,"requiredBytes" to check.requiredBytes,"estimatedOutputBytes" to check.estimatedOutputBytes))
                }
            } },
            onCancelCompression = viewModel::cancelVideoCompression,
            onEnqueueCompression = { items, profile ->
                AppLogger.log("CompressionUI", "enqueue_callback count=${items.size} profile=${profile?.name ?: "DEFAULT"}")
                AppLogger.flush()
                val check = CompressionStorageGuard.evaluate(context, items, profile)
                AppLogger.event("Compression","storage_preflight",if (check.sufficient) "success" else "blocked",fields=mapOf("count" to check.targetCount,"availableBytes" to check.availableBytes,"requiredBytes" to check.requiredBytes,"estimatedOutputBytes" to check.estimatedOutputBytes))
                if (check.sufficient) {
                    // Notification permission is asked only on the success path, just before the
                    // work is queued, never when storage blocks the request.
                    onRequestNotificationPermission()
                    // The items and the possibly null profile are passed unchanged. A null profile
                    // is logged above as DEFAULT.
                    viewModel.enqueueVideoCompression(items, profile)
                    // The toast names a count only when more than one video was queued. A single
                    // item gets the shorter message.
                    Toast.makeText(
                        context,
                        if (items.size == 1) "已加入压缩队列，可在“任务”中查看进度"
                        else "${items.size} 个视频已加入压缩队列，可在“任务”中查看进度",
                        Toast.LENGTH_LONG,
                    ).show()
                    // Logged after the toast, and the flush below runs on both branches, so the
                    // submit or block entry is written before the callback returns.
                    AppLogger.log("CompressionUI", "enqueue_submitted count=${items.size}")
                } else {
                    // A blocked enqueue only stores the check for the storage dialog. The callback
                    // then returns false, so the organize screen can tell the items were not
                    // queued.
                    compressionStorageWarning.value = check
                    // The reason is always insufficient storage here, because the preflight result
                    // is the only condition checked.
                    AppLogger.log("CompressionUI", "enqueue_blocked reason=insufficient_storage")
                }
                AppLogger.flush()
                check.sufficient
            },
            onDeleteCompressionResult = viewModel::deleteCompressionResult,
            onDeleteCompressionResults = viewModel::deleteCompressionResults,
            onDeleteCompressionArtifact = viewModel::deleteCompressionArtifact,
            onDeleteCompressionArtifacts = viewModel::deleteCompressionArtifacts,
            onDeleteOriginalVideos = viewModel::deleteOriginalVideos,
            onClearCompressionHistory = viewModel::clearCompressionHistory,
            onCompleteCompressionDeletion = viewModel::finalizePermanentDelete,
            onBack = { organizing.value = null },
            onAnalyzeSimilarities = viewModel::analyzeSimilarities,
            hasFullMediaAccess = mediaAccess.hasFullAccess,
            onRequestMediaAccess = onRequestMediaAccess,
            indexState = similarityIndexState.value,
            indexIsCurrent = similarityIndexCurrent.value,
            excludedGroupCount = excludedSimilarityGroupCount.value,
            onExcludeGroup = viewModel::excludeSimilarityGroup,
            onRestoreGroup = viewModel::restoreSimilarityGroup,
            onRestoreAllGroups = viewModel::restoreAllExcludedSimilarityGroups,
            onDeleteRunningChanged = viewModel::setSimilarityDeleteRunning,
            onResetSimilarityIndex = viewModel::resetSimilarityIndex,
            onRebuildSimilarityIndex = { viewModel.analyzeSimilaritiesNow(true) },
            canPreviewMedia = isMember,
            canProcessMedia = { item ->
                isMember || DailyOrganizeQuota.canProcess(context, item.uri.toString())
            },
            filterProcessableMedia = { items ->
                if (isMember) items
                else DailyOrganizeQuota.filterAllowed(context, items.map { it.uri.toString() }).toSet().let { keys -> items.filter { it.uri.toString() in keys } }
            },
            onMediaProcessed = { item ->
                if (!isMember) DailyOrganizeQuota.record(context, item.uri.toString())
            },
            onShowMembershipPrompt = { membershipPrompt.value = it },
            onOpenRecycleBin = {
                organizing.value = null
                showRecycleBin.value = true
            },
            onOpenAchievements = {
                organizing.value = null
                showAchievements.value = true
            },
        )
    } ?: if (showFolderOrganize.value) {
        // The folder lists come from constructor values, not State, so this page shows whatever
        // lists this instance was built with. Deletes from here follow the same recycle-bin rule
        // through onOrganizeItems.
        FolderOrganizeScreen(
            photos = folderPhotos,
            videos = folderVideos,
            type = folderOrganizeType.value,
            organizeStatuses = organizeStatuses.value,
            onBack = { showFolderOrganize.value = false },
            onRefresh = { viewModel.scan(0L, "folder_moved") },
            onOrganizeItems = { selected, status ->
                onOrganizeItems(selected, status, viewModel, recycleBinEnabled, requestPermanentDelete)
            },
            onSaveResult = viewModel::saveOrganizeResults,
        )
    } else if (showAchievements.value) {
        // Back only clears its own flag, which lets the chain fall through to the next page whose
        // flag is still set.
        AchievementScreen(
            overview = achievementOverview.value,
            onBack = { showAchievements.value = false },
        )
    } else if (showOrganized.value) {
        // The records flow is collected only while this branch is composed, so the subscription
        // exists only while the history page is on screen.
        OrganizedHistoryScreen(
            records = viewModel.organizedRecords.collectAsStateWithLifecycle().value,
            mediaItems = media.value,
            onBack = { showOrganized.value = false },
        )
    } else if (showFavorites.value) {
        // Favorites come in already resolved to media items. Toggling goes straight to the view
        // model, which updates favoriteMedia.
        FavoritesScreen(
            favorites = favoriteMedia.value,
            onBack = { showFavorites.value = false },
            onToggleFavorite = viewModel::toggleFavorite,
        )
    } else if (showRecycleBin.value) {
        // Kept as a State object, not unwrapped, so the clear-all lambda reads the records current
        // at tap time and not those from when it was created.
        val deletedRecords = viewModel.deletedRecords.collectAsStateWithLifecycle()
        // Restores go to the view model, but permanent delete and clear-all both go to
        // requestPermanentDelete with media URI strings. Clear-all sends every record's mediaUri
        // in one call.
        RecycleBinScreen(
            records = deletedRecords.value,
            mediaItems = media.value,
            onBack = { showRecycleBin.value = false },
            onRestore = viewModel::restoreFromRecycleBin,
            onPermanentDelete = requestPermanentDelete,
            onClearAll = {
                requestPermanentDelete(deletedRecords.value.map { it.mediaUri })
            },
        )
    } else if (profileSubPage.value != null) {
        // The non-null assertion holds because this branch runs only after the same state was
        // found non-null. Closing is handed to closeProfileSubPage together with the related
        // selection holders.
        ProfileSupportPage(
            page = profileSubPage.value!!,
            onBack = {
                closeProfileSubPage(
                    profileSubPage, returnToMembershipAfterLogin, selectedActivityId, selectedAnnouncement,
                )
            },
            selectedActivityId = selectedActivityId.value,
            selectedAnnouncement = selectedAnnouncement.value,
            onBackToLogin = {
                profileSubPage.value = if (returnToMembershipAfterLogin.value) {
                    // When login was opened from the membership page (onOpenLogin records that
                    // just below), the flag is reset and the user goes back to MEMBERSHIP. The
                    // flag is cleared first so a later login return does not jump there again.
                    returnToMembershipAfterLogin.value = false
                    // Assigned as the value of the if expression, so profileSubPage becomes
                    // MEMBERSHIP in the same write.
                    ProfileSubPage.MEMBERSHIP
                } else {
                    // Otherwise the user returns to the activity page if an activity is still
                    // selected. If none is, the result is null, which closes the sub-page and
                    // shows the tabs.
                    selectedActivityId.value?.let { ProfileSubPage.ACTIVITY }
                }
            },
            onOpenLogin = {
                returnToMembershipAfterLogin.value =
                    profileSubPage.value == ProfileSubPage.MEMBERSHIP
                profileSubPage.value = ProfileSubPage.LOGIN
            },
            onOpenMembership = { profileSubPage.value = ProfileSubPage.MEMBERSHIP },
            onOpenAnnouncement = { selectedAnnouncement.value = it
                profileSubPage.value = ProfileSubPage.ANNOUNCEMENT },
        )
    } else Box(
            Modifier
                .fillMaxSize()
                .statusBarsPadding(),
        ) {
            // With no media access at all, every tab except MINE shows the authorization prompt
            // instead of content, while MINE stays usable. The Nav bar below is still drawn, so
            // the user can switch tabs.
            if (!mediaAccess.hasAnyAccess && tab.value != Tab.MINE) {
                // Otherwise the tab content sits in a SaveableStateProvider keyed by the tab's
                // name, so each tab keeps its saved state apart. AnimatedContent slides left when
                // the target tab's ordinal is higher and right in every other case.
                MediaAccessRequiredState(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 28.dp, vertical = 110.dp),
                    onAuthorize = onRequestMediaAccess,
                )
            } else tabStateHolder.SaveableStateProvider(tab.value.name) { AnimatedContent(
                targetState = tab.value,
                modifier = Modifier.fillMaxSize(),
                transitionSpec = {
                    if (targetState.ordinal > initialState.ordinal) {
                        (slideIntoContainer(SlideDirection.Left) + fadeIn()) togetherWith
                            (slideOutOfContainer(SlideDirection.Left) + fadeOut())
                    } else {
                        (slideIntoContainer(SlideDirection.Right) + fadeIn()) togetherWith
                            (slideOutOfContainer(SlideDirection.Right) + fadeOut())
                    }
                },
                label = "tabTransition",
            ) { _ ->
                // PhotoAppTabContent draws the current tab (HOME, ALBUM, VIDEO, MINE).
                PhotoAppTabContent(
                    viewModel, mediaAccess, onRequestMediaAccess, isMember, albumListState, recycleBinEnabled,
                    requestPermanentDelete, videoListState, profileListState, tab, showFavorites, showRecycleBin,
                    membershipPrompt, organizing, media, searchPreview, organizedUris, folderOrganizeType,
                    showFolderOrganize, recycleBinItemCount, reclaimableBytes, achievementStartedAt, achievements,
                    organizedCount, immersiveBackgroundEnabled, achievementOverview, profileSubPage,
                    selectedActivityId, returnToMembershipAfterLogin, showOrganized, showAchievements,
                ).invoke()
            } }

            // Drawn after the content box, so it sits on top at the bottom edge, padded above the
            // navigation bar.
            Nav(Modifier.align(Alignment.BottomCenter).navigationBarsPadding(), tab.value) {
                // Clearing the sub-page first keeps the priority chain falling through to this tab
                // box after the switch. Otherwise a leftover sub-page would cover the newly chosen
                // tab.
                profileSubPage.value = null
                tab.value = it
            }
        }

    // The preview session is kept even while a full-screen page hides it. The check below only
    // controls whether it is drawn, so it reappears when the user returns to the tabs.
    searchPreview.value?.let { session ->
        // The preview is only shown over the main tabs, not over any full-screen page.
        if (organizing.value == null && !showOrganized.value &&
            !showAchievements.value && !showFolderOrganize.value && !showFavorites.value &&
            !showRecycleBin.value && profileSubPage.value == null
        ) {
            // Clamps an index that may be out of date, for example index 7 with 5 items becomes 4.
            // The session must hold at least one item, because coerceIn with the range 0..-1
            // throws.
            val index = session.index.coerceIn(0, session.items.lastIndex)
            // The clamped index is also passed as initialIndex, so the item shown and the pager
            // start agree.
            val item = session.items[index]
            // Index changes write a copied session back to the holder, so the position survives
            // recomposition.
            ImagePreviewMode(
                item = item,
                items = session.items,
                initialIndex = index,
                onIndexChange = { searchPreview.value = session.copy(index = it) },
                onBack = { searchPreview.value = null },
                isVideo = item.type == MediaType.VIDEO,
                immersiveBackground = immersiveBackgroundEnabled.value,
                recycleBinEnabled = recycleBinEnabled.value,
                onFinishReview = if (session.allowDelete) {
                    { target ->
                        if (recycleBinEnabled.value) viewModel.saveOrganizeResults(listOf(target), OrganizeStatus.DELETE)
                        else requestPermanentDelete(listOf(target.uri.toString()))
                        // Runs after either delete path, so the preview closes whether the item
                        // went to the recycle bin or to a permanent delete request. Without
                        // allowDelete, onFinishReview is null and this action is not offered.
                        searchPreview.value = null
                    }
                } else null,
            )
        }
    }

    // Shown on top of whatever page the chain picked above.
    if (showCrashDialog.value) {
        // crashContent is read once, when the dialog enters composition, because remember has no
        // keys. It uses the first crash file's text, or a placeholder when there are none.
        CrashReportDialog(
            reporting = reporting.value,
            showDetail = showCrashDetail.value,
            crashContent = remember { CrashHandler.getCrashFiles().firstOrNull()?.readText() ?: "(无崩溃内容)" },
            onReport = { onSendCrashReport(scope, reporting, context, showCrashDialog) },
            onDismiss = { showCrashDialog.value = false },
            onToggleDetail = { showCrashDetail.value = !showCrashDetail.value },
        )
    }

    // An announcement is held back while a forced update is active.
    promptedAnnouncement?.takeUnless { forceUpdateActive }?.let { announcement ->
        AnnouncementDialog(
            announcement = announcement,
            onContinue = { onAnnouncementSeen(context, announcement, announcements) },
        )
    }

    // Together with the check above, the announcement and update dialogs never both show. A forced
    // update or a missing announcement shows the update; otherwise the announcement shows first.
    promptedRelease?.takeIf { promptedAnnouncement == null || forceUpdateActive }?.let { release ->
        val state = appUpdateState.value
        // Start launches the download in the given scope, while install, dismiss and ignore call
        // AppUpdateManager directly. The release value is used only to ignore that version.
        UpdatePromptDialog(
            state = state,
            onStart = { onUpdateInstall(scope, context) },
            onInstall = { AppUpdateManager.install(context) },
            onDismiss = { AppUpdateManager.dismissPrompt() },
            onIgnore = { AppUpdateManager.ignoreVersion(context, release) },
        )
    }

    // Shown while its flag is set. Both buttons clear the flag, and only the confirm path can also
    // suppress the warning for later.
    if (showPermanentDeleteWarning.value) {
        // The confirm callback passes the dialog's don't-show-again choice on to
        // onPermanentDeleteConfirm.
        SystemNoticeDialog(
            title = "删除后无法在轻相册内撤销",
            message = "当前已关闭回收站模式。滑动删除后无法在轻相册内撤销；部分手机仍可在系统相册的“最近删除”中恢复。如需立即释放空间，请前往系统相册清空。保留、归纳、总览等其他滑动操作不受影响。",
            onConfirm = { dontShowAgain -> onPermanentDeleteConfirm(scope, showPermanentDeleteWarning, viewModel, dontShowAgain) },
            onDismiss = { showPermanentDeleteWarning.value = false },
        )
    }

    // Confirming clears the organize session, the search preview and every flag that comes before
    // profileSubPage in the chain. The tab is set to MINE, so the MEMBERSHIP page becomes visible
    // and closing it lands on the profile tab.
    membershipPrompt.value?.let { feature ->
        AppMessageDialog(
            title = feature.title,
            message = feature.message,
            confirmText = "去开通",
            dismissText = "我再想想",
            onConfirm = {
                membershipPrompt.value = null
                organizing.value = null
                searchPreview.value = null
                showFavorites.value = false
                showRecycleBin.value = false
                showOrganized.value = false
                showFolderOrganize.value = false
                showAchievements.value = false
                tab.value = Tab.MINE
                profileSubPage.value = ProfileSubPage.MEMBERSHIP
            },
            onDismiss = { membershipPrompt.value = null },
        )
    }

    // Set by a blocked enqueue or retry. Both buttons just clear it and start no retry.
    compressionStorageWarning.value?.let { check ->
        val shortfall = (check.requiredBytes - check.availableBytes).coerceAtLeast(0)
        // The shortfall is clamped at zero. For example, required 3,000,000,000 and available
        // 1,200,000,000 gives 1,800,000,000, while a check where available is greater than
        // required shows 0.
        AppMessageDialog(
            title = "存储空间不足",
            message = "当前可用 ${formatBytes(check.availableBytes)}，本次压缩预计至少需要 ${formatBytes(check.requiredBytes)}。压缩过程中需要同时保存临时文件和发布副本，且原视频会保留。请先清理约 ${formatBytes(shortfall)} 空间后再试。",
            confirmText = "知道了",
            onConfirm = { compressionStorageWarning.value = null },
            onDismiss = { compressionStorageWarning.value = null },
        )
    }
    }

    // Routes a single swipe result. The parameters mirror the fields of the same names, and
    // callers pass exactly those.
    private fun onOrganizeItem(item: MediaItem, status: OrganizeStatus, viewModel: MediaViewModel, recycleBinEnabled: State<Boolean>, requestPermanentDelete: (List<String>) -> Unit) {
        // Only DELETE with the recycle bin off skips the view model. Every other status, and
        // DELETE with the bin on, is saved as an organize result.
        if (status == OrganizeStatus.DELETE && !recycleBinEnabled.value) {
            // The permanent path gets a one-element list of the URI string, the same shape as the
            // batch path.
            requestPermanentDelete(listOf(item.uri.toString()))
        } else {
            viewModel.saveOrganizeResult(item, status)
        }
    }

    // Batch form of onOrganizeItem with the same routing rule.
    private fun onOrganizeItems(items: List<MediaItem>, status: OrganizeStatus, viewModel: MediaViewModel, recycleBinEnabled: State<Boolean>, requestPermanentDelete: (List<String>) -> Unit) {
        if (status == OrganizeStatus.DELETE && !recycleBinEnabled.value) {
            // All URIs go out in one requestPermanentDelete call, so the whole batch is confirmed
            // together. An empty list is passed through as is.
            requestPermanentDelete(items.map { it.uri.toString() })
        } else {
            viewModel.saveOrganizeResults(items, status)
        }
    }

    // Marks reporting before the coroutine starts, so the dialog shows its busy state on the next
    // frame.
    private fun onSendCrashReport(scope: CoroutineScope, reporting: MutableState<Boolean>, context: Context, showDialog: MutableState<Boolean>) {
        reporting.value = true
        // reportCrash gets the same holders, so it can reset reporting and close the dialog when
        // it finishes.
        scope.launch { reportCrash(context, reporting, showDialog) }
    }
    private fun onAnnouncementSeen(context: Context, announcement: RemoteAnnouncement, state: MutableState<List<RemoteAnnouncement>>) {
        // Marks the announcement's id as seen, so it is stored apart from the in-memory list.
        AnnouncementStore.markSeen(context, announcement.id)
        // Drops the head of the list, not an entry matched by id. The next announcement, if any,
        // becomes the head.
        state.value = state.value.drop(1)
    }
    private fun onUpdateInstall(scope: CoroutineScope, context: Context) {
        // The download runs in the caller's scope. Its progress reaches the dialog only through
        // appUpdateState.
        scope.launch { downloadUpdate(context) }
    }
    // The warning closes right away. With "don't show again" ticked the warning is suppressed
    // from now on; otherwise the dialog simply closes.
    private fun onPermanentDeleteConfirm(scope: CoroutineScope, state: MutableState<Boolean>, viewModel: MediaViewModel, dontShowAgain: Boolean) {
        // The flag is cleared before any coroutine starts, so the dialog closes in the same frame.
        state.value = false
        // The suppression is written in a coroutine and only when the box was ticked, so a plain
        // confirm changes nothing.
        if (dontShowAgain) scope.launch { suppressPermanentDeleteWarning(viewModel) }
    }
}
