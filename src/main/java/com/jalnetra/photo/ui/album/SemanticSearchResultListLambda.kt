package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType

// Runs the semantic search result list again with the values it captured.
internal class SemanticSearchResultListLambda(
    private val query: String,
    private val items: List<MediaItem>,
    private val mediaType: MediaType,
    private val selection: Set<String>,
    private val listState: LazyListState,
    private val header: Function2<Composer, Int, Unit>,
    private val onClose: Function0<Unit>,
    private val onItemClick: Function1<String, Unit>,
    private val itemOverlay: Function2<Composer, Int, Unit>,
    private val enabled: Boolean,
    private val footer: Function2<Composer, Int, Unit>,
    private val changed: Int,
    private val changed1: Int,
    private val defaultFlags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The captured values are forwarded with the fresh composer and flags. changed, changed1 and
     * defaultFlags are never recomputed, so argument positions must stay aligned with the target
     * function.
     */
    override fun invoke(composer: Composer, flags: Int) {
        return semanticSearchResultListLambda(query, items, mediaType, selection, listState, header, onClose, onItemClick, itemOverlay, enabled, footer, changed, changed1, defaultFlags, composer, flags)
    }
}
