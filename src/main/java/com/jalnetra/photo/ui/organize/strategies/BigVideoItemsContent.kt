/*
 * Renders one big-video row for a lazy list index. It reads the row's compression task, selection,
 * pending-delete and favorite state, and its callbacks write back into MutableState holders shared
 * with the caller. Taps and long presses go to tapItemAction and longPressItemAction, and taps
 * pass visibleItems rather than items. Single compression opens a Compression modal only when the
 * strategy allows it and otherwise asks for membership. Task and result taps replace the modal
 * value.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.domain.MediaItem

internal class BigVideoItemsContent(
    private val items: List<MediaItem>,
    private val latestTask: Map<String, VideoCompressionTaskEntity>,
    private val strategy: BigVideoStrategy,
    private val visibleItems: List<MediaItem>,
    private val selectedUris: MutableState<Set<String>>,
    private val pendingDeleteUris: MutableState<Set<String>>,
    private val selecting: MutableState<Boolean>,
    private val previewIndex: MutableState<Int>,
    private val modal: MutableState<BigVideoModal?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws when index is out of range, so the lazy list's count must match
        // items.
        val item = items[index]
        // Tasks, selections, pending deletes and favorites are all keyed by uri.toString(), so
        // every lookup must use that same string form.
        val task = latestTask[item.uri.toString()]
        val isSelected = item.uri.toString() in selectedUris.value
        val isPendingDelete = item.uri.toString() in pendingDeleteUris.value
        val isFavorite = item.uri.toString() in strategy.favoriteUris
        BigVideoRow(
            item = item,
            task = task,
            isSelected = isSelected,
            isPendingDelete = isPendingDelete,
            isFavorite = isFavorite,
            selecting = selecting.value,
            onTap = {
                tapItemAction(
                    item = item,
                    currentlyVisible = visibleItems,
                    selecting = selecting,
                    selectedUris = selectedUris,
                    previewIndex = previewIndex,
                )
            },
            onLongPress = {
                longPressItemAction(item, selecting, selectedUris)
            },
            onToggleFavorite = { strategy.onToggleFavorite(item) },
            onCompressSingle = {
                if (strategy.compressionAllowed) {
                    recordCompressionUi("profile_open source=single count=1")
                    // Wraps the single item in a one-element list to match count=1.
                    modal.value = BigVideoModal.Compression(listOf(item))
                } else {
                    strategy.onMembershipRequired()
                }
            },
            onOpenTasks = {
                recordCompressionUi("tasks_open source=video_row")
                modal.value = BigVideoModal.Tasks
            },
            onOpenCompressedResult = { completedTask ->
                modal.value = BigVideoModal.CompressedDetail(completedTask)
            },
            onTogglePendingDelete = {
                pendingDeleteUris.value = pendingDeleteUris.value.toggle(item.uri.toString())
            },
        )
    }
}
