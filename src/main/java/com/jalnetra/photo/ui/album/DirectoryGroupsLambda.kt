package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType

// Runs the directory groups content again with the values it captured.
internal class DirectoryGroupsLambda(
    private val query: String,
    private val items: List<MediaItem>,
    private val mediaType: MediaType,
    private val selection: Set<String>,
    private val listState: LazyListState,
    private val header: @Composable () -> Unit,
    private val onClose: Function0<Unit>,
    private val onItemClick: Function1<String, Unit>,
    private val itemOverlay: @Composable () -> Unit,
    private val enabled: Boolean,
    private val footer: @Composable () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaultFlags: Int
) {
    /**
     * Forwards the captured values. The Compose compiler supplies the composer itself, so the
     * captured changed, changed1 and defaultFlags are not passed on.
     */
    @Composable
    operator fun invoke() {
        DirectoryGroupsContent(query, items, mediaType, selection, listState, header, onClose, onItemClick, itemOverlay, enabled, footer)
    }
}
