/*
 * Shows the content of whichever bottom tab is selected: home, photo album, video album or
 * profile. Screen events are not handled here; each callback writes a value into a state holder
 * the caller passed in, such as the preview session, the organize session or the profile sub-page,
 * and the caller renders from those holders. Values read through State holders during composition
 * are tracked by Compose, so a change to any of them recomposes the tab. The small generic helpers
 * at the end only assign or read a holder's value.
 */
package com.jalnetra.photo

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.jalnetra.photo.data.auth.MembershipFeature
import com.jalnetra.photo.domain.AchievementOverview
import com.jalnetra.photo.domain.AchievementSummary
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeScope
import com.jalnetra.photo.domain.OrganizeSession
import com.jalnetra.photo.domain.OrganizeStatus
import com.jalnetra.photo.domain.OrganizeTask
import com.jalnetra.photo.ui.album.AlbumScreen
import com.jalnetra.photo.ui.components.Tab
import com.jalnetra.photo.ui.home.HomeScreen
import com.jalnetra.photo.ui.home.MediaViewModel
import com.jalnetra.photo.ui.profile.ProfileScreen
import com.jalnetra.photo.ui.profile.ProfileSubPage

/**
 * Holders typed as MutableState are written by the screen callbacks; those typed as State are only
 * read here. isMember and the media-access object are plain values captured when the instance is
 * built. A changed membership status therefore reaches the home screen only through a new
 * instance.
 */
internal class PhotoAppTabContent(
    private val viewModel: MediaViewModel,
    private val mediaAccess: MediaAccessState,
    private val onRequestMediaAccess: () -> Unit,
    private val isMember: Boolean,
    private val albumListState: LazyListState,
    private val recycleBinEnabled: State<Boolean>,
    private val requestPermanentDelete: (List<String>) -> Unit,
    private val videoListState: LazyListState,
    private val profileListState: LazyListState,
    private val tab: MutableState<Tab>,
    private val showFavorites: MutableState<Boolean>,
    private val showRecycleBin: MutableState<Boolean>,
    private val membershipPrompt: MutableState<MembershipFeature?>,
    private val organizing: MutableState<OrganizeSession?>,
    private val media: State<List<MediaItem>>,
    private val searchPreview: MutableState<MediaPreviewSession?>,
    private val organizedUris: State<Set<String>>,
    private val folderOrganizeType: MutableState<MediaType>,
    private val showFolderOrganize: MutableState<Boolean>,
    private val recycleBinItemCount: State<Int>,
    private val reclaimableBytes: State<Long>,
    private val achievementStartedAt: State<Long>,
    private val achievements: State<AchievementSummary>,
    private val organizedCount: State<Int>,
    private val immersiveBackgroundEnabled: State<Boolean>,
    private val achievementOverview: State<AchievementOverview>,
    private val profileSubPage: MutableState<ProfileSubPage?>,
    private val selectedActivityId: MutableState<Long?>,
    private val returnToMembershipAfterLogin: MutableState<Boolean>,
    private val showOrganized: MutableState<Boolean>,
    private val showAchievements: MutableState<Boolean>
) {
    // Declared as operator invoke, so the caller can draw the tab content by calling the instance
    // like a function inside its own composable.
    @Composable
    operator fun invoke() {
        // The when is a statement with no else branch. A Tab value not listed here renders
        // nothing.
        when (readTab(tab)) {
            // onStartOrganize turns the chosen photos into a fixed scope keyed by URI string.
            // linkedSetOf keeps first-seen order and drops repeats: photos with URIs a, b, a give
            // a scope of {a, b}, while the session still receives all three items.
            Tab.HOME -> HomeScreen(
                viewModel = viewModel,
                onOpenFavorites = { setShowFavorites(showFavorites, true) },
                onOpenRecycleBin = { setShowRecycleBin(showRecycleBin, true) },
                isLimitedMediaAccess = mediaAccess.isLimited,
                onGrantMoreMediaAccess = onRequestMediaAccess,
                isMember = isMember,
                onShowMembershipPrompt = { feature -> setMembershipPrompt(membershipPrompt, feature) },
                onOpenAlbums = { setTab(tab, Tab.ALBUM) },
                onOpenVideos = { setTab(tab, Tab.VIDEO) },
                onStartOrganize = { key, scopePhotos, organizeLabel ->
                    val scope =
                        OrganizeScope.Fixed(organizeLabel, scopePhotos.mapTo(linkedSetOf()) { it.uri.toString() })
                    setOrganizing(organizing, OrganizeSession(key, scopePhotos, scope))
                }
            )

            // The photo list is filtered from the full media list on every recomposition.
            // isPreviewOpen is true whenever any preview session is set, including one opened from
            // another tab. Tapping an item and starting forward navigation both replace the
            // preview session; only the latter sets isForwardNavigation. Batch organize starts a
            // session with the Swipe task.
            Tab.ALBUM -> AlbumScreen(
                title = "相册",
                items = media.value.filter { it.type == MediaType.PHOTO },
                fixedMediaType = MediaType.PHOTO,
                isPreviewOpen = readSearchPreview(searchPreview) != null,
                organizedUris = readOrganizedUris(organizedUris),
                listState = albumListState,
                onSelectMedia = { items, index ->
                    setSearchPreview(
                        searchPreview,
                        MediaPreviewSession(
                            items = items,
                            index = index
                        )
                    )
                },
                onOpenFolderOrganize = {
                    setFolderOrganizeType(folderOrganizeType, MediaType.PHOTO)
                    setShowFolderOrganize(showFolderOrganize, true)
                },
                onDeleteSelectedMedia = remember(recycleBinEnabled, viewModel, requestPermanentDelete) {
                    { selectedMediaItems ->
                        // Goes to the recycle bin when it is enabled, otherwise asks for permanent deletion
                        if (readRecycleBinEnabled(recycleBinEnabled)) {
                            // The flag is read when the lambda runs, not when it is remembered.
                            // remember is keyed on the holder object rather than its value, so the
                            // same lambda survives a toggle of the setting and still takes the
                            // current branch. Items are passed to the view model with the DELETE
                            // status.
                            viewModel.saveOrganizeResults(
                                items = selectedMediaItems,
                                status = OrganizeStatus.DELETE
                            )
                        } else {
                            // Only URI strings reach the caller's handler. An empty selection is
                            // still forwarded, as an empty list.
                            requestPermanentDelete(selectedMediaItems.map { it.uri.toString() })
                        }
                    }
                },
                onForwardNavigationStarted = { items, index ->
                    setSearchPreview(
                        searchPreview,
                        MediaPreviewSession(
                            items = items,
                            index = index,
                            isForwardNavigation = true
                        )
                    )
                },
                onBatchOrganize = { selectedItems, scope ->
                    setOrganizing(
                        organizing,
                        OrganizeSession(OrganizeTask.Swipe, selectedItems, scope)
                    )
                }
            )

            // Mirrors the photo tab, with three differences: items are filtered to videos, the
            // folder-organize type is VIDEO, and batch organize uses the VideoSwipe task. A
            // separate list state keeps the video scroll position apart from the album's.
            Tab.VIDEO -> AlbumScreen(
                title = "视频",
                items = media.value.filter { it.type == MediaType.VIDEO },
                fixedMediaType = MediaType.VIDEO,
                isPreviewOpen = readSearchPreview(searchPreview) != null,
                organizedUris = readOrganizedUris(organizedUris),
                listState = videoListState,
                onSelectMedia = { items, index ->
                    setSearchPreview(
                        searchPreview,
                        MediaPreviewSession(
                            items = items,
                            index = index
                        )
                    )
                },
                onOpenFolderOrganize = {
                    setFolderOrganizeType(folderOrganizeType, MediaType.VIDEO)
                    setShowFolderOrganize(showFolderOrganize, true)
                },
                onDeleteSelectedMedia = remember(recycleBinEnabled, viewModel, requestPermanentDelete) {
                    { selectedMediaItems ->
                        // Goes to the recycle bin when it is enabled, otherwise asks for permanent deletion
                        if (readRecycleBinEnabled(recycleBinEnabled)) {
                            // Same recycle-bin choice as the photo tab, read when the delete
                            // callback runs.
                            viewModel.saveOrganizeResults(
                                items = selectedMediaItems,
                                status = OrganizeStatus.DELETE
                            )
                        } else {
                            // Same permanent-delete path as the photo tab, passing URI strings.
                            requestPermanentDelete(selectedMediaItems.map { it.uri.toString() })
                        }
                    }
                },
                onForwardNavigationStarted = { items, index ->
                    setSearchPreview(
                        searchPreview,
                        MediaPreviewSession(
                            items = items,
                            index = index,
                            isForwardNavigation = true
                        )
                    )
                },
                onBatchOrganize = { selectedItems, scope ->
                    setOrganizing(
                        organizing,
                        OrganizeSession(OrganizeTask.VideoSwipe, selectedItems, scope)
                    )
                }
            )

            // Most callbacks only set a profile sub-page or raise a show flag. onOpenLogin first
            // resets the selected activity id to null and the return-to-membership flag to false,
            // then opens the login page. onOpenActivity sets the id before the ACTIVITY page.
            // Folder organize opened from here is always for photos. The total achievement count
            // is the number of badges, not a stored total.
            Tab.MINE -> ProfileScreen(
                listState = profileListState,
                totalRecycleBinCount = readRecycleBinItemCount(recycleBinItemCount),
                reclaimableBytes = readReclaimableBytes(reclaimableBytes),
                organizedCount = if (readAchievementStartedAt(achievementStartedAt) > 0L) {
                    // A start time above 0 selects the achievement summary's count. With a start
                    // time of 0, the standalone organized count below is shown instead. The
                    // freed-bytes figure comes from the summary in both cases.
                    readAchievements(achievements).organizedCount
                } else {
                    // Fallback count, used only while the achievement start time is 0 or negative.
                    readOrganizedCount(organizedCount)
                },
                cumulativeFreedBytes = readAchievements(achievements).releasedBytes,
                immersiveBackgroundEnabled = readImmersiveBackgroundEnabled(immersiveBackgroundEnabled),
                isRecycleBinEnabled = readRecycleBinEnabled(recycleBinEnabled),
                onOpenHelp = { setProfileSubPage(profileSubPage, ProfileSubPage.HELP) },
                onOpenAnnouncements = { setProfileSubPage(profileSubPage, ProfileSubPage.ANNOUNCEMENTS) },
                onOpenFeedback = { setProfileSubPage(profileSubPage, ProfileSubPage.FEEDBACK) },
                onOpenLogin = {
                    setSelectedActivityId(selectedActivityId, null)
                    setReturnToMembershipAfterLogin(returnToMembershipAfterLogin, false)
                    setProfileSubPage(profileSubPage, ProfileSubPage.LOGIN)
                },
                onOpenMembership = { setProfileSubPage(profileSubPage, ProfileSubPage.MEMBERSHIP) },
                onOpenMore = { setProfileSubPage(profileSubPage, ProfileSubPage.MORE) },
                onOpenTheme = { setProfileSubPage(profileSubPage, ProfileSubPage.THEME) },
                onOpenFolderOrganize = {
                    setFolderOrganizeType(folderOrganizeType, MediaType.PHOTO)
                    setShowFolderOrganize(showFolderOrganize, true)
                },
                onOpenRecycleBin = { setShowRecycleBin(showRecycleBin, true) },
                onOpenArchive = { setShowOrganized(showOrganized, true) },
                onOpenAchievements = { setShowAchievements(showAchievements, true) },
                onOpenActivity = { activityId ->
                    setSelectedActivityId(selectedActivityId, activityId)
                    setProfileSubPage(profileSubPage, ProfileSubPage.ACTIVITY)
                },
                unlockedAchievementCount = readAchievementOverview(achievementOverview).unlockedCount,
                totalAchievementCount = readAchievementOverview(achievementOverview).badges.size,
                currentStreak = readAchievementOverview(achievementOverview).currentStreak
            )
        }
    }
}

// Reads and writes of the holders the tab host is given.
private fun <T> setTab(state: MutableState<T>, value: T) { state.value = value }
/**
 * Every setter is the same generic assignment. The name only marks which holder a call site means;
 * the compiler accepts any MutableState whose type matches the value.
 */
private fun <T> setShowFavorites(state: MutableState<T>, value: T) { state.value = value }
/**
 * Raised from both the home screen and the profile screen.
 */
private fun <T> setShowRecycleBin(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShowOrganized(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShowAchievements(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShowFolderOrganize(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setFolderOrganizeType(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setMembershipPrompt(state: MutableState<T>, value: T) { state.value = value }
/**
 * Written by the home start action and by batch organize on both album tabs. A new session
 * replaces any current one.
 */
private fun <T> setOrganizing(state: MutableState<T>, value: T) { state.value = value }
/**
 * Holds the single preview session for both album tabs.
 */
private fun <T> setSearchPreview(state: MutableState<T>, value: T) { state.value = value }
/**
 * Every profile navigation callback goes through this setter.
 */
private fun <T> setProfileSubPage(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSelectedActivityId(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setReturnToMembershipAfterLogin(state: MutableState<T>, value: T) { state.value = value }
/**
 * Readers return the holder's current value. When called during composition, the calling
 * composable is subscribed to later changes.
 */
private fun <T> readSearchPreview(state: State<T>): T = state.value
private fun <T> readOrganizedUris(state: State<T>): T = state.value
/**
 * Read during composition for the profile screen and again at click time inside the delete
 * callbacks.
 */
private fun <T> readRecycleBinEnabled(state: State<T>): T = state.value
private fun <T> readRecycleBinItemCount(state: State<T>): T = state.value
private fun <T> readReclaimableBytes(state: State<T>): T = state.value
/**
 * Compared with 0L to choose where the profile's organized count comes from.
 */
private fun <T> readAchievementStartedAt(state: State<T>): T = state.value
private fun <T> readAchievements(state: State<T>): T = state.value
private fun <T> readOrganizedCount(state: State<T>): T = state.value
private fun <T> readImmersiveBackgroundEnabled(state: State<T>): T = state.value
/**
 * Read three times per profile composition, once each for unlocked count, badge count and current
 * streak.
 */
private fun <T> readAchievementOverview(state: State<T>): T = state.value
