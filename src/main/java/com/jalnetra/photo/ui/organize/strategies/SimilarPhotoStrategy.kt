/*
 * Adapts the similar-photo review screen to the OrganizeStrategy interface and draws the banner
 * that reports the state of similarity analysis. The strategy only keeps its constructor
 * arguments. Content forwards them to SimilarityReviewScreen, together with the items and onClose
 * it receives. SimilarityUpdateBanner turns a SimilarityIndexState into a title, a subtitle and
 * either a progress percentage or an update label. It calls onUpdate on tap only while analysis is
 * not actively running.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.SimilarityIndexState
import com.jalnetra.photo.ui.organize.OrganizeAction
import com.jalnetra.photo.ui.organize.OrganizeStrategy
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.similarity.SimilaritySchedulePolicy
import com.jalnetra.photo.ui.components.AppSurface
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * 相似照片整理策略。
 *
 * 只保存注入的依赖，不拥有生命周期。
 */
class SimilarPhotoStrategy(
    private val listState: LazyListState,
    private val indexState: SimilarityIndexState = SimilarityIndexState(),
    private val indexCurrent: Boolean = true,
    private val excludedGroupCount: Int = 0,
    private val onStartAnalysis: () -> Unit = {},
    private val onRebuildAllAnalysis: () -> Unit = {},
    private val onExcludeGroup: (List<MediaItem>) -> Unit = {},
    private val onRestoreGroup: (List<MediaItem>) -> Unit = {},
    private val onRestoreAllGroups: () -> Unit = {},
    private val memberAllowed: Boolean = true,
    private val onMembershipRequired: () -> Unit = {},
    private val deletedUris: Set<String> = emptySet(),
    private val onFilesDeleted: (List<String>) -> Unit = {},
    private val onDeleteRunningChanged: (Boolean) -> Unit = {},
    private val allMedia: List<MediaItem> = emptyList(),
    private val hasFullMediaAccess: Boolean = true,
    private val onRequestMediaAccess: () -> Unit = {}
) : OrganizeStrategy {

    // Every state value and callback is a constructor val. The screen therefore sees changed index
    // state or deletions only through a new strategy instance; here only items and onClose come
    // from the caller.
    @Composable
    override fun Content(
        items: List<MediaItem>,
        organizedUris: Set<String>,
        onAction: (MediaItem, OrganizeAction) -> Boolean,
        onClose: () -> Unit
    ) {
        SimilarityReviewScreen(
            items = items,
            allMedia = allMedia,
            hasFullMediaAccess = hasFullMediaAccess,
            onRequestMediaAccess = onRequestMediaAccess,
            listState = listState,
            indexState = indexState,
            indexCurrent = indexCurrent,
            memberAllowed = memberAllowed,
            onMembershipRequired = onMembershipRequired,
            onStartAnalysis = onStartAnalysis,
            onRebuildAllAnalysis = onRebuildAllAnalysis,
            excludedGroupCount = excludedGroupCount,
            onRestoreAllGroups = onRestoreAllGroups,
            onExcludeGroup = onExcludeGroup,
            onRestoreGroup = onRestoreGroup,
            deletedUris = deletedUris,
            onFilesDeleted = onFilesDeleted,
            onDeleteRunningChanged = onDeleteRunningChanged,
            onClose = onClose
        )
    }
}

/**
 * Text and tap behaviour depend only on state. onUpdate is invoked by a tap whenever the card is
 * not running.
 */
@Composable
internal fun SimilarityUpdateBanner(state: SimilarityIndexState, onUpdate: () -> Unit) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    // Read once so that the title, subtitle, click handling and trailing label all use the same
    // value.
    val running = state.isActivelyRunning
    // The pause is detected from the state's message through the schedule policy, not from its
    // status.
    val paused = SimilaritySchedulePolicy.isPaused(state.message)
    // Branch order matters. FAILED, QUEUED and IDLE win over paused and running, so a running
    // state whose status is QUEUED still gets the waiting title. Paused in turn beats running.
    val title = when {
        state.status == SimilarityIndexState.Status.FAILED -> "分析暂时中断"
        state.status == SimilarityIndexState.Status.QUEUED -> "分析等待中"
        state.status == SimilarityIndexState.Status.IDLE -> "准备分析照片"
        paused -> "分析已暂停"
        running -> "正在分析新照片"
        else -> "有新照片未分析"
    }
    // There is no IDLE branch here. An idle state therefore takes the paused, running or default
    // subtitle while keeping its own idle title.
    val subtitle = when {
        state.status == SimilarityIndexState.Status.FAILED -> "已有分组仍可挑选，点击重试分析"
        state.status == SimilarityIndexState.Status.QUEUED -> "可以先挑选已有分组，或点击立即分析"
        paused -> "已暂停，回到应用后继续"
        running -> "当前分组仍可整理，新结果稍后刷新"
        else -> "当前分组仍可整理，点此立即更新即可"
    }
    AppSurface(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .then(
                if (running) Modifier
                else Modifier.noRippleClickable(onUpdate)
            )
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column take the space left over after the trailing label.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = chrome.onBackground,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(3.dp))
                Text(subtitle, color = chrome.muted, fontSize = 12.sp)
            }
            // The trailing label follows the click rule: progress while running, the update label
            // otherwise.
            if (running) {
                // Progress is scaled, truncated, then clamped. 0.456 becomes 45%, 1.2 would give
                // 120 and is clamped to 100%, and negative values show 0%.
                Text(
                    "${(state.progress * 100).toInt().coerceIn(0, 100)}%",
                    color = accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                Text("立即更新", color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
