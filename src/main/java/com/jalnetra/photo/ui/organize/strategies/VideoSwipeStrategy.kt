/*
 * Supplies an OrganizeStrategy for videos by handing its constructor settings, together with the
 * items, organized URIs and callbacks given to each Content call, straight to SharedSwipeContent
 * with the video player turned on. The class keeps no state of its own. Every constructor
 * parameter has a default, so it can be built with no arguments.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.Composable
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.OrganizeScope
import com.jalnetra.photo.domain.OrganizeStatus
import com.jalnetra.photo.ui.organize.OrganizeAction
import com.jalnetra.photo.ui.organize.OrganizeStrategy

/**
 * With the defaults, onSaveResults returns the items unchanged and onResetResults calls done at
 * once. canOrganizeItems lets every item through, and scope is a Fixed scope over an empty set.
 * The other callbacks do nothing.
 */
class VideoSwipeStrategy(
    private val allItems: List<MediaItem> = emptyList(),
    private val favoriteUris: Set<String> = emptySet(),
    private val onToggleFavorite: (MediaItem) -> Unit = {},
    private val immersiveBackground: Boolean = true,
    private val allowDeleteUndo: Boolean = true,
    private val scope: OrganizeScope = OrganizeScope.Fixed("当前视频", emptySet()),
    private val organizeStatuses: Map<String, OrganizeStatus> = emptyMap(),
    private val onSaveResults: (List<MediaItem>, OrganizeStatus) -> List<MediaItem> = { items, _ -> items },
    private val onResetResults: (List<MediaItem>, () -> Unit) -> Unit = { _, done -> done() },
    private val canOrganizeItems: (List<MediaItem>) -> List<MediaItem> = { it },
    private val onQuotaReached: () -> Unit = {},
    private val onOpenRecycleBin: () -> Unit = {},
    private val onViewResults: () -> Unit = {}
) : OrganizeStrategy {

    @Composable
    override fun Content(
        items: List<MediaItem>,
        organizedUris: Set<String>,
        onAction: (MediaItem, OrganizeAction) -> Boolean,
        onClose: () -> Unit
    ) {
        // Only items, organizedUris, onAction and onClose change per call, and isVideoPlayer is
        // always true here.
        SharedSwipeContent(
            items = items,
            allItems = allItems,
            organizedUris = organizedUris,
            onAction = onAction,
            onClose = onClose,
            isVideoPlayer = true,
            favoriteUris = favoriteUris,
            onToggleFavorite = onToggleFavorite,
            immersiveBackground = immersiveBackground,
            allowDeleteUndo = allowDeleteUndo,
            scope = scope,
            organizeStatuses = organizeStatuses,
            onSaveResults = onSaveResults,
            onResetResults = onResetResults,
            canOrganizeItems = canOrganizeItems,
            onQuotaReached = onQuotaReached,
            onOpenRecycleBin = onOpenRecycleBin,
            onViewResults = onViewResults
        )
    }
}
