/*
 * One row of the big-video list, plus helpers that toggle a URI string in a set. BigVideoItem
 * finds its item by index in the visible list and looks up the item's latest compression task. It
 * then turns the caller's getter and setter pairs into the plain callbacks that BigVideoRow needs.
 * Selection, pending-delete, favourite and task lookups are all keyed by uri.toString(), so the
 * sets and the map must use that same string form. BigVideoRow only draws the row and forwards
 * gestures and taps.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.formatBytes
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * Returns a new set with the value added or removed. For example, {"a"}.toggle("a") gives {} and
 * {"a"}.toggle("b") gives {"a","b"}; the receiver is not changed.
 */
internal fun Set<String>.toggle(value: String): Set<String> = if (value in this) this - value else this + value

/**
 * Without the JvmName, this function and the extension above would both compile to a static
 * toggle(Set, String) and clash on the JVM.
 */
@JvmName("toggleValue")
internal fun toggle(values: Set<String>, value: String): Set<String> = values.toggle(value)

/**
 * Builds a ToggleOrPreviewAction from the given states and invokes it at once; the caller keeps no
 * action object.
 */
internal fun tapItemAction(
    item: MediaItem,
    currentlyVisible: List<MediaItem>,
    selecting: MutableState<Boolean>,
    selectedUris: MutableState<Set<String>>,
    previewIndex: MutableState<Int>,
) = ToggleOrPreviewAction(item, currentlyVisible, selecting, selectedUris, previewIndex)()

/**
 * Builds a StartSelectionAction and invokes it immediately, in the same way as tapItemAction.
 */
internal fun longPressItemAction(item: MediaItem, selecting: MutableState<Boolean>, selectedUris: MutableState<Set<String>>) =
    StartSelectionAction(item, selecting, selectedUris)()

/** One list row of the strategy, reading and writing its state through the given accessors. */
@Composable
internal fun BigVideoItem(
    index: Int,
    visibleItems: List<MediaItem>,
    latestTask: Map<String, VideoCompressionTaskEntity>,
    strategy: BigVideoStrategy,
    selectedUris: () -> Set<String>,
    setSelectedUris: (Set<String>) -> Unit,
    pendingDeleteUris: () -> Set<String>,
    setPendingDeleteUris: (Set<String>) -> Unit,
    selecting: () -> Boolean,
    setSelecting: (Boolean) -> Unit,
    openPreview: (Int) -> Unit,
    openModal: (BigVideoModal) -> Unit,
) {
    // index must be valid for visibleItems, otherwise this throws IndexOutOfBoundsException.
    val item = visibleItems[index]
    val uri = item.uri.toString()
    // The callbacks call the getters when they run, not when the row is composed, so a tap toggles
    // against the current selection rather than a stale copy.
    BigVideoRow(
        item = item,
        task = latestTask[uri],
        isSelected = uri in selectedUris(),
        isPendingDelete = uri in pendingDeleteUris(),
        isFavorite = uri in strategy.favoriteUris,
        selecting = selecting(),
        onTap = { if (selecting()) setSelectedUris(selectedUris().toggle(uri)) else openPreview(index) },
        onLongPress = { setSelecting(true); setSelectedUris(selectedUris().toggle(uri)) },
        onToggleFavorite = { strategy.onToggleFavorite(item) },
        onCompressSingle = {
            if (strategy.compressionAllowed) {
                // Logs the open as a single-item compression, then opens the compression modal
                // with just this item.
                recordCompressionUi("profile_open source=single count=1")
                openModal(BigVideoModal.Compression(listOf(item)))
            } else {
                // When compression is not allowed, no modal opens and the strategy's membership
                // prompt runs instead.
                strategy.onMembershipRequired()
            }
        },
        onOpenTasks = { recordCompressionUi("tasks_open source=video_row"); openModal(BigVideoModal.Tasks) },
        onOpenCompressedResult = { openModal(BigVideoModal.CompressedDetail(it)) },
        onTogglePendingDelete = { setPendingDeleteUris(pendingDeleteUris().toggle(uri)) },
    )
}

/** Thumbnail, name, size and duration, the latest compression state and the row's actions. */
@Composable
internal fun BigVideoRow(
    item: MediaItem,
    task: VideoCompressionTaskEntity?,
    isSelected: Boolean,
    isPendingDelete: Boolean,
    isFavorite: Boolean,
    selecting: Boolean,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onToggleFavorite: () -> Unit,
    onCompressSingle: () -> Unit,
    onOpenTasks: () -> Unit,
    onOpenCompressedResult: (VideoCompressionTaskEntity) -> Unit,
    onTogglePendingDelete: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    val haptics = LocalHapticFeedback.current
    // Per-row mutable state handed to detectBigVideoTapGestures together with the favourite
    // callback; it is remembered across recompositions of this row.
    val burstFilled = remember { mutableStateOf(false) }
    val burstTrigger = remember { mutableStateOf(0) }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(if (isSelected) accent.copy(alpha = 0.16f) else chrome.surface)
            .pointerInput(item.uri, isFavorite) { detectBigVideoTapGestures(haptics, isFavorite, burstFilled, burstTrigger, onToggleFavorite, onLongPress, onTap) }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The thumbnail is requested at 256 px, while it is drawn at 72dp.
        MediaThumbnail(item.uri, Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)), targetPx = 256)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.name, color = chrome.onBackground, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Duration is shown as minutes:seconds, without rolling over into hours. For example,
            // 125000 ms gives 2 and 5, shown as 2:05, and 3700000 ms shows as 61:40.
            Text("${formatBytes(item.size)} · ${item.durationMs / 60_000}:${"%02d".format(item.durationMs / 1000 % 60)}", color = chrome.muted, fontSize = 12.sp)
            // Maps the task status to a line of text; a missing task or an unlisted status gives
            // null, and the line is then left out.
            val status = when (task?.status) {
                "QUEUED" -> "等待压缩"
                "RUNNING" -> "压缩中 ${task.progress}%"
                "COMPLETE" -> "已压缩 · ${formatBytes(task.actualOutputSize)}"
                "FAILED" -> "压缩失败"
                "CANCELLED" -> "已取消"
                else -> null
            }
            // Only FAILED is coloured as danger. Tapping a COMPLETE status opens that task's
            // result, and any other status opens the task list.
            if (status != null) Text(
                status,
                color = if (task?.status == "FAILED") chrome.danger else accent,
                fontSize = 12.sp,
                modifier = Modifier.noRippleClickable { if (task?.status == "COMPLETE") onOpenCompressedResult(task) else onOpenTasks() },
            )
        }
        // In selection mode the favourite and action controls are replaced by a select label, so
        // the row's actions cannot be triggered while selecting.
        if (selecting) {
            Text(if (isSelected) "已选" else "选择", color = if (isSelected) accent else chrome.muted, fontSize = 13.sp)
        } else {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(
                    if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    contentDescription = "收藏",
                    tint = if (isFavorite) chrome.danger else chrome.muted,
                    modifier = Modifier.size(18.dp).noRippleClickable(onToggleFavorite),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The compress action is hidden while the latest task is QUEUED or RUNNING; it
                    // shows when there is no task, or the task is complete, failed or cancelled.
                    if (task?.status != "QUEUED" && task?.status != "RUNNING") {
                        Text("压缩", color = accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.noRippleClickable(onCompressSingle))
                    }
                    // This only toggles the URI in the pending-delete set; no file is deleted
                    // here.
                    Text(if (isPendingDelete) "取消删除" else "删除", color = chrome.danger, fontSize = 13.sp, modifier = Modifier.noRippleClickable(onTogglePendingDelete))
                }
            }
        }
    }
}
