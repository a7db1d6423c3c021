package com.jalnetra.photo.ui.home

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.auth.MembershipFeature
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeTask
import com.jalnetra.photo.domain.VideoThreshold
import com.jalnetra.photo.domain.isOnThisDay
import com.jalnetra.photo.ui.components.AppMessageDialog
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/** 首页：品牌头、推荐整理四张卡、整理结果两张卡。 */
@Composable
fun HomeScreen(
    viewModel: MediaViewModel,
    onOpenFavorites: () -> Unit,
    onOpenRecycleBin: () -> Unit,
    isLimitedMediaAccess: Boolean,
    onGrantMoreMediaAccess: () -> Unit,
    isMember: Boolean,
    onShowMembershipPrompt: (MembershipFeature) -> Unit,
    onOpenAlbums: () -> Unit,
    onOpenVideos: () -> Unit,
    onStartOrganize: (OrganizeTask, List<MediaItem>, String) -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    val loading = viewModel.loading.collectAsState()
    val media by viewModel.media.collectAsState()
    val threshold by viewModel.videoThresholdMb.collectAsState()
    val organizedUris by viewModel.organizedUris.collectAsState()
    val similarPhotos = viewModel.similarPhotos.collectAsState()
    val similarityState = viewModel.similarityIndexState.collectAsState()
    val similarCount by viewModel.similarCount.collectAsState()
    val favoriteMedia = viewModel.favoriteMedia.collectAsState()
    val recycleBinEnabled = viewModel.recycleBinEnabled.collectAsState()
    val deleteCount = viewModel.deleteCount.collectAsState()
    val deleteSize = viewModel.deleteSize.collectAsState()
    val deletedRecords = viewModel.deletedRecords.collectAsState()
    val showEmptyPastDialog = remember { mutableStateOf(false) }

    val bigVideos = media.filter { it.type == MediaType.VIDEO && it.size >= VideoThreshold.bytes(threshold) }.sortedByDescending { it.size }
    val screenshots = media.filter { it.isScreenshot }
    val nextScreenshot = screenshots.firstOrNull { it.uri.toString() !in organizedUris }
    val sameDayPhotos = media.filter { it.isOnThisDay() }
    val running = similarityState.value.isActivelyRunning
    val similarCaption = when {
        running -> "正在分析 ${(similarityState.value.progress * 100).toInt()}%"
        similarCount > 0 -> "$similarCount 组相似"
        else -> "暂未发现相似照片"
    }
    val results = HomeScreenResultsItem(
        accent, chrome, onOpenFavorites, onOpenRecycleBin, loading, favoriteMedia,
        recycleBinEnabled, deleteCount, deleteSize, deletedRecords,
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        state = rememberLazyListState(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 120.dp),
    ) {
        item(content = ComposableSingletonsHomeScreenKt.lambda_1)
        item(content = ComposableSingletonsHomeScreenKt.lambda_2)
        if (isLimitedMediaAccess) {
            item {
                // 仅授权了部分照片：提示补充授权。
                Text(
                    "当前仅可访问部分照片和视频，点此允许访问全部",
                    color = accent,
                    fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).noRippleClickable(onGrantMoreMediaAccess),
                )
            }
        }
        item {
            HomeScreenItemContent(
                viewModel = viewModel,
                loading = loading,
                bigVideos = bigVideos,
                featuredBigVideo = bigVideos.firstOrNull(),
                bigVideoCovers = bigVideos.take(3).map { it.uri },
                screenshots = screenshots,
                organizedScreenshotCount = screenshots.count { it.uri.toString() in organizedUris },
                nextScreenshot = nextScreenshot,
                screenshotCovers = screenshots.take(3).map { it.uri },
                sameDayPhotos = sameDayPhotos,
                sameDayCovers = sameDayPhotos.take(3).map { it.uri },
                similarPhotos = similarPhotos,
                similarCovers = similarPhotos.value.take(2),
                similarityState = similarityState,
                similarityIsRunning = running,
                similarCount = similarCount,
                similarHighlight = if (similarCount > 0) "去清理" else "",
                similarCaption = similarCaption,
                isMember = isMember,
                onOpenOrganize = onStartOrganize,
                onMembershipRequired = onShowMembershipPrompt,
                showEmptyPastDialog = showEmptyPastDialog,
            )
        }
        item { Spacer(Modifier.height(16.dp)) }
        item { results.invoke(this) }
    }

    if (showEmptyPastDialog.value) {
        AppMessageDialog(
            title = "往年今日",
            message = "往年的今天还没有照片",
            confirmLabel = "知道了",
            onConfirm = { showEmptyPastDialog.value = false },
            onDismissRequest = { showEmptyPastDialog.value = false },
        )
    }
}
