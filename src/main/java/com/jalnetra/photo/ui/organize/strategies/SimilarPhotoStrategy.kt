package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.SimilarityIndexState
import com.jalnetra.photo.ui.organize.OrganizeAction
import com.jalnetra.photo.ui.organize.OrganizeStrategy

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

    // Compose may call this many times; it creates no state, so each call only forwards the
    // current constructor values.
    @Composable
    override fun Content(
        items: List<MediaItem>,
        organizedUris: Set<String>,
        onAction: (MediaItem, OrganizeAction) -> Boolean,
        onClose: () -> Unit
    ) {
        // Scroll position lives in the injected listState, so a new strategy built with the same
        // state keeps it. Constructor defaults are no-op callbacks and empty sets or lists, so
        // callers may pass only listState.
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
            deletedUris = deletedUris,
            onFilesDeleted = onFilesDeleted,
            onDeleteRunningChanged = onDeleteRunningChanged,
            onClose = onClose
        )
    }
}
