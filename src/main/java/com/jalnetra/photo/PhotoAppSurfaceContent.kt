/*
 * Puts the app's main content inside a transparent, screen-filling Material 3 Surface and hands
 * the whole parameter list to PhotoAppContent. Because the arguments are named, reordering the
 * parameters does not break the call, but renaming one means changing both sides. PhotoAppContent
 * receives the same scope and context given here, so any coroutine it starts through scope is tied
 * to the caller's scope.
 */
package com.jalnetra.photo

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jalnetra.photo.data.CompressionStorageCheck
import com.jalnetra.photo.data.auth.MembershipFeature
import com.jalnetra.photo.data.local.CompressionHistoryEntity
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.data.remote.RemoteAnnouncement
import com.jalnetra.photo.data.update.AppRelease
import com.jalnetra.photo.data.update.AppUpdateState
import com.jalnetra.photo.domain.AchievementOverview
import com.jalnetra.photo.domain.AchievementSummary
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeSession
import com.jalnetra.photo.domain.OrganizeStatus
import com.jalnetra.photo.domain.SimilarityIndexState
import com.jalnetra.photo.ui.components.Tab
import com.jalnetra.photo.ui.home.MediaViewModel
import com.jalnetra.photo.ui.profile.ProfileSubPage
import kotlinx.coroutines.CoroutineScope

/**
 * Full-screen wrapper that passes every argument, unchanged and by name, to PhotoAppContent.
 * Most values arrive as State or MutableState holders rather than plain values. Their .value is
 * read inside the body, so a change only recomposes the parts that read it. Writes made there,
 * such as closing a dialog, switching tab or clearing organizing, land directly in the caller's
 * state. Plain arguments like isMember, forceUpdateActive and the folder lists are read by the
 * caller, so a change to them recomposes this call. A new argument must be added to this
 * signature, to the body's signature and to the call below.
 */
@Composable
internal fun PhotoAppSurfaceContent(
    mediaAccess: MediaAccessState,
    viewModel: MediaViewModel,
    similarPhotoListState: LazyListState,
    bigVideoListState: LazyListState,
    recycleBinEnabled: State<Boolean>,
    requestPermanentDelete: (List<String>) -> Unit,
    context: Context,
    onRequestNotificationPermission: () -> Unit,
    compressionTasks: State<List<VideoCompressionTaskEntity>>,
    onRequestMediaAccess: () -> Unit,
    isMember: Boolean,
    folderPhotos: List<MediaItem>,
    folderVideos: List<MediaItem>,
    scope: CoroutineScope,
    promptedAnnouncement: RemoteAnnouncement?,
    forceUpdateActive: Boolean,
    promptedRelease: AppRelease?,
    organizing: MutableState<OrganizeSession?>,
    media: State<List<MediaItem>>,
    organizeResetToken: MutableState<Int>,
    similarPhotos: State<List<MediaItem>>,
    videoThresholdMb: State<Int>,
    organizedUris: State<Set<String>>,
    organizeStatuses: State<Map<String, OrganizeStatus>>,
    favoriteUris: State<Set<String>>,
    immersiveBackgroundEnabled: State<Boolean>,
    compressionHistory: State<List<CompressionHistoryEntity>>,
    similarityIndexState: State<SimilarityIndexState>,
    similarityIndexCurrent: State<Boolean>,
    excludedSimilarityGroupCount: State<Int>,
    compressionStorageWarning: MutableState<CompressionStorageCheck?>,
    membershipPrompt: MutableState<MembershipFeature?>,
    showRecycleBin: MutableState<Boolean>,
    showAchievements: MutableState<Boolean>,
    showFolderOrganize: MutableState<Boolean>,
    folderOrganizeType: MutableState<MediaType>,
    achievementOverview: State<AchievementOverview>,
    showOrganized: MutableState<Boolean>,
    showFavorites: MutableState<Boolean>,
    favoriteMedia: State<List<MediaItem>>,
    profileSubPage: MutableState<ProfileSubPage?>,
    returnToMembershipAfterLogin: MutableState<Boolean>,
    selectedActivityId: MutableState<Long?>,
    selectedAnnouncement: MutableState<RemoteAnnouncement?>,
    tabStateHolder: SaveableStateHolder,
    tab: MutableState<Tab>,
    albumListState: LazyListState,
    videoListState: LazyListState,
    profileListState: LazyListState,
    searchPreview: MutableState<MediaPreviewSession?>,
    recycleBinItemCount: State<Int>,
    reclaimableBytes: State<Long>,
    achievementStartedAt: State<Long>,
    achievements: State<AchievementSummary>,
    organizedCount: State<Int>,
    showCrashDialog: MutableState<Boolean>,
    reporting: MutableState<Boolean>,
    showCrashDetail: MutableState<Boolean>,
    announcements: MutableState<List<RemoteAnnouncement>>,
    appUpdateState: State<AppUpdateState>,
    showPermanentDeleteWarning: MutableState<Boolean>
) {
    // Color.Transparent stops the Surface from painting its own background, so whatever is drawn
    // behind it shows through. The Surface still fills the screen and provides Material content
    // colour to everything inside it.
    Surface(Modifier.fillMaxSize(), color = Color.Transparent) {
        // PhotoAppContent is called with every argument, and its result is invoked at once with no
        // arguments. The callable it returns therefore runs here, inside this Surface's content
        // slot.
        PhotoAppContent(
            mediaAccess = mediaAccess,
            viewModel = viewModel,
            similarPhotoListState = similarPhotoListState,
            bigVideoListState = bigVideoListState,
            recycleBinEnabled = recycleBinEnabled,
            requestPermanentDelete = requestPermanentDelete,
            context = context,
            onRequestNotificationPermission = onRequestNotificationPermission,
            compressionTasks = compressionTasks,
            onRequestMediaAccess = onRequestMediaAccess,
            isMember = isMember,
            folderPhotos = folderPhotos,
            folderVideos = folderVideos,
            scope = scope,
            promptedAnnouncement = promptedAnnouncement,
            forceUpdateActive = forceUpdateActive,
            promptedRelease = promptedRelease,
            organizing = organizing,
            media = media,
            organizeResetToken = organizeResetToken,
            similarPhotos = similarPhotos,
            videoThresholdMb = videoThresholdMb,
            organizedUris = organizedUris,
            organizeStatuses = organizeStatuses,
            favoriteUris = favoriteUris,
            immersiveBackgroundEnabled = immersiveBackgroundEnabled,
            compressionHistory = compressionHistory,
            similarityIndexState = similarityIndexState,
            similarityIndexCurrent = similarityIndexCurrent,
            excludedSimilarityGroupCount = excludedSimilarityGroupCount,
            compressionStorageWarning = compressionStorageWarning,
            membershipPrompt = membershipPrompt,
            showRecycleBin = showRecycleBin,
            showAchievements = showAchievements,
            showFolderOrganize = showFolderOrganize,
            folderOrganizeType = folderOrganizeType,
            achievementOverview = achievementOverview,
            showOrganized = showOrganized,
            showFavorites = showFavorites,
            favoriteMedia = favoriteMedia,
            profileSubPage = profileSubPage,
            returnToMembershipAfterLogin = returnToMembershipAfterLogin,
            selectedActivityId = selectedActivityId,
            selectedAnnouncement = selectedAnnouncement,
            tabStateHolder = tabStateHolder,
            tab = tab,
            albumListState = albumListState,
            videoListState = videoListState,
            profileListState = profileListState,
            searchPreview = searchPreview,
            recycleBinItemCount = recycleBinItemCount,
            reclaimableBytes = reclaimableBytes,
            achievementStartedAt = achievementStartedAt,
            achievements = achievements,
            organizedCount = organizedCount,
            showCrashDialog = showCrashDialog,
            reporting = reporting,
            showCrashDetail = showCrashDetail,
            announcements = announcements,
            appUpdateState = appUpdateState,
            showPermanentDeleteWarning = showPermanentDeleteWarning
        ).invoke()
    }
}
