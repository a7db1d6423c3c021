/*
 * Adapts OrganizeStrategy to the shared swipe-card screen. The constructor captures configuration
 * and callbacks, and Content forwards them with the per-call items, organized URIs and action and
 * close handlers to SharedSwipeContent. Every constructor parameter has a default, so a bare
 * instance uses an empty allItems list, a fixed scope with no URIs, a save callback that returns
 * its snapshot, a reset callback that calls done at once, and pass-through item filtering.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.Composable
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.OrganizeScope
import com.jalnetra.photo.domain.OrganizeStatus
import com.jalnetra.photo.ui.organize.OrganizeAction
import com.jalnetra.photo.ui.organize.OrganizeStrategy

/**
 * 滑动整理策略：在共享的卡片滑动界面 [SharedSwipeContent] 之上，传入收藏名单 [favoriteUris]、
 * 收藏动作 [onToggleFavorite]、沉浸底色 [immersiveBackground]、删除撤销开关 [allowDeleteUndo]，
 * 以及整理范围、整理状态与结果保存/重置等回调。
 */
internal class SwipeStrategy(
    private val allItems: List<MediaItem> = emptyList(),
    private val favoriteUris: Set<String> = emptySet(),
    private val onToggleFavorite: (MediaItem) -> Unit = {},
    private val immersiveBackground: Boolean = true,
    private val allowDeleteUndo: Boolean = true,
    private val scope: OrganizeScope = OrganizeScope.Fixed("当前照片", emptySet()),
    private val organizeStatuses: Map<String, OrganizeStatus> = emptyMap(),
    private val onSaveResults: (List<MediaItem>, OrganizeStatus) -> List<MediaItem> = { snapshot, _ -> snapshot },
    private val onResetResults: (List<MediaItem>, () -> Unit) -> Unit = { _, done -> done() },
    private val canOrganizeItems: (List<MediaItem>) -> List<MediaItem> = { it },
    private val onQuotaReached: () -> Unit = {},
    private val onOpenRecycleBin: () -> Unit = {},
    private val onViewResults: () -> Unit = {},
) : OrganizeStrategy {
    // Holds no state of its own, so each recomposition forwards the same constructor values again.
    @Composable
    override fun Content(
        items: List<MediaItem>,
        organizedUris: Set<String>,
        onAction: (MediaItem, OrganizeAction) -> Boolean,
        onClose: () -> Unit,
    ) {
        // staticLayer is always false here; the first four arguments are positional and must
        // follow SharedSwipeContent's parameter order, while the rest are named.
        SharedSwipeContent(
            items, allItems, organizedUris, onAction, onClose, staticLayer = false,
            favoriteUris = favoriteUris, onToggleFavorite = onToggleFavorite,
            immersiveBackground = immersiveBackground, allowDeleteUndo = allowDeleteUndo,
            scope = scope, organizeStatuses = organizeStatuses,
            onSaveResults = onSaveResults, onResetResults = onResetResults,
            canOrganizeItems = canOrganizeItems, onQuotaReached = onQuotaReached,
            onOpenRecycleBin = onOpenRecycleBin, onViewResults = onViewResults,
        )
    }
}
