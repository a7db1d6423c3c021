/*
 * Renders the home screen's recommended-cleanup block: a compact header over a two-by-two grid of
 * task cards for similar photos, large videos, screenshots and photos from this day in past years.
 * The caller supplies the lists, covers, counts and state holders already computed. This code only
 * derives each card's subtitle and labels from them and wires each click to onOpenOrganize with a
 * task type, an item list and a title. Every card reads loading.value, so all four switch into and
 * out of the loading look together.
 */
package com.jalnetra.photo.ui.home

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.ImageSearch
import androidx.compose.material.icons.rounded.Screenshot
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.data.auth.MembershipFeature
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.OrganizeTask
import com.jalnetra.photo.domain.SimilarityIndexState
import com.jalnetra.photo.ui.components.SectionHeader
import com.jalnetra.photo.ui.util.formatBytes

/**
 * loading, similarPhotos and similarityState arrive as State, so reads inside the click lambdas
 * get the value current at click time, not at composition.
 */
@Composable
internal fun LazyItemScope.HomeScreenItemContent(
    viewModel: MediaViewModel,
    loading: State<Boolean>,
    bigVideos: List<MediaItem>,
    featuredBigVideo: MediaItem?,
    bigVideoCovers: List<Uri>,
    screenshots: List<MediaItem>,
    organizedScreenshotCount: Int,
    nextScreenshot: MediaItem?,
    screenshotCovers: List<Uri>,
    sameDayPhotos: List<MediaItem>,
    sameDayCovers: List<Uri>,
    similarPhotos: State<List<MediaItem>>,
    similarCovers: List<MediaItem>,
    similarityState: State<SimilarityIndexState>,
    similarityIsRunning: Boolean,
    similarCount: Int,
    similarHighlight: String,
    similarCaption: String,
    isMember: Boolean,
    onOpenOrganize: (OrganizeTask, List<MediaItem>, String) -> Unit,
    onMembershipRequired: (MembershipFeature) -> Unit,
    showEmptyPastDialog: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionHeader(
            title = "推荐整理",
            compact = true
        )
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // PhotoTaskCard takes cover URIs, so the similar-photo items are reduced to their uri.
            val similarUris = similarCovers.map { it.uri }
            val loadingSubtitle = "正在统计"
            // Loading takes priority over emptiness. Otherwise the subtitle shows the count and
            // the summed size fields, e.g. sizes 100 and 250 give 2 items and formatBytes(350).
            val bigVideoSubtitle = when {
                loading.value -> loadingSubtitle
                bigVideos.isEmpty() -> "点此调整阈值后再查看"
                else -> "${bigVideos.size} 项 · ${formatBytes(bigVideos.sumOf { it.size })}"
            }
            // Null unless a featured video exists, has a duration and formatClock returns
            // non-empty text, so the card then gets no background meta.
            val bigVideoBackgroundMeta = featuredBigVideo?.durationMs?.let { formatClock(it) }?.takeIf { it.isNotEmpty() }
            // Branch order matters. A non-empty list with no next screenshot is shown as n/n done;
            // e.g. 12 screenshots with 5 organized and a next one pending gives 5/12, while 0
            // organized shows only the total.
            val screenshotSubtitle = when {
                loading.value -> "正在查找截图"
                screenshots.isEmpty() -> "暂未发现截图"
                nextScreenshot == null -> "已完成 ${screenshots.size}/${screenshots.size} 张"
                organizedScreenshotCount == 0 -> "共 ${screenshots.size} 张 · 可随时清理"
                else -> "已整理 $organizedScreenshotCount/${screenshots.size} 张"
            }
            // Uses the same conditions as the n/n subtitle branch, so the completed label appears
            // exactly when that branch is taken.
            val screenshotCompletedLabel = if (!loading.value && screenshots.isNotEmpty() && nextScreenshot == null) "截图已全部整理完" else null
            // Once loading ends, the count is shown even when it is zero.
            val sameDaySubtitle = when {
                loading.value -> "正在查找"
                else -> "${sameDayPhotos.size} 个瞬间"
            }
            // weight(1f) on both cards splits the row evenly, and Top alignment keeps cards of
            // different heights aligned at their tops.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The fifth positional argument is true only when similar photos exist and no
                // similarity run is active.
                PhotoTaskCard(Modifier.weight(1f), "相似照片", similarCaption, similarHighlight, similarCount > 0 && !similarityIsRunning, similarUris, CoverStyle.PAIR, icon = Icons.Rounded.ImageSearch, loading = loading.value, onClick = {
                    // Start indexing first when nothing similar is known yet and no run is active
                    if (similarPhotos.value.isEmpty() &&
                        similarityState.value.status in setOf(
                            SimilarityIndexState.Status.IDLE,
                            SimilarityIndexState.Status.QUEUED,
                            SimilarityIndexState.Status.FAILED
                        )
                    ) {
                        // Indexing starts only in these statuses; the organize screen still opens
                        // in the same click with whatever list similarPhotos holds right now.
                        viewModel.analyzeSimilaritiesNow()
                    }
                    onOpenOrganize(OrganizeTask.SimilarPhoto, similarPhotos.value, "相似照片")
                })
                PhotoTaskCard(modifier = Modifier.weight(1f), title = "超大视频", subtitle = bigVideoSubtitle, coverUris = bigVideoCovers, backgroundMeta = bigVideoBackgroundMeta, icon = Icons.Rounded.VideoLibrary, loading = loading.value, onClick = {
                    onOpenOrganize(OrganizeTask.BigVideo, bigVideos, "超大视频")
                })
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Screenshots open with the Swipe task, not a screenshot-specific one.
                PhotoTaskCard(modifier = Modifier.weight(1f), title = "截图", subtitle = screenshotSubtitle, coverUris = screenshotCovers, completedLabel = screenshotCompletedLabel, icon = Icons.Rounded.Screenshot, loading = loading.value, onClick = {
                    onOpenOrganize(OrganizeTask.Swipe, screenshots, "截图")
                })
                // memberOnly only flags the card. Membership, emptiness and loading checks and the
                // empty-past dialog are handled inside SameDayClick, which gets the raw state.
                PhotoTaskCard(modifier = Modifier.weight(1f), title = "往年今日", subtitle = sameDaySubtitle, coverUris = sameDayCovers, icon = Icons.Rounded.History, memberOnly = true, loading = loading.value, onClick = {
                    SameDayClick(
                        isMember = isMember,
                        onMembershipRequired = onMembershipRequired,
                        sameDayPhotos = sameDayPhotos,
                        onOpenOrganize = onOpenOrganize,
                        loading = loading,
                        showEmptyPastDialog = showEmptyPastDialog
                    )
                })
            }
        }
    }
}
