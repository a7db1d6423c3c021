/*
 * Compose pieces for the big-video screen: a normal title block, a selection title, a
 * sideways-scrolling row of sort and filter chips, an empty-state message and a bottom action bar.
 * None of them holds state. Each reads only its parameters and the theme locals LocalThemeChrome
 * and LocalAppAccent, and reports taps back through the callbacks it is given. The caller picks
 * between Header and SelectionHeader, while BottomActions switches its own content on the
 * selecting flag. filterLabel is shared by the chip row and EmptyState, so a filter reads the same
 * in both places.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.domain.BigVideoFilter
import com.jalnetra.photo.domain.BigVideoSort
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.formatBytes
import com.jalnetra.photo.ui.util.noRippleClickable

/** Title row: back, count and total size of the listed videos, threshold, tasks and select. */
@Composable
internal fun Header(
    onClose: () -> Unit,
    items: List<MediaItem>,
    thresholdMb: Int,
    activeTaskCount: Int,
    onOpenThreshold: () -> Unit,
    onStartSelection: () -> Unit,
    onOpenTasks: () -> Unit,
) {
    // Chrome colours and the accent are read once per composition and reused for every text and
    // icon below.
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back icon uses noRippleClickable, so tapping it gives no ripple feedback, and it
            // calls onClose directly.
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回", tint = chrome.onBackground, modifier = Modifier.noRippleClickable(onClose))
            // weight(1f) lets the title take the leftover width, which pushes the select-mode
            // label to the far right edge.
            Text("超大视频", color = chrome.onBackground, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 12.dp).weight(1f))
            Text("多选", color = accent, fontSize = 14.sp, modifier = Modifier.noRippleClickable(onStartSelection))
        }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Shows the count and summed size of the given list. For example, three items of 100
            // MB each show 3 and formatBytes of their total, and an empty list shows 0 and
            // formatBytes(0).
            Text("${items.size} 个视频 · ${formatBytes(items.sumOf { it.size })}", color = chrome.muted, fontSize = 13.sp)
            // Shows the current threshold in the accent colour, marking it as tappable; tapping
            // only calls onOpenThreshold, and the value is changed elsewhere.
            Text("≥ $thresholdMb MB", color = accent, fontSize = 13.sp, modifier = Modifier.noRippleClickable(onOpenThreshold))
            // The task count is appended only when it is positive; zero or a negative value shows
            // the bare label.
            Text(if (activeTaskCount > 0) "压缩任务 $activeTaskCount" else "压缩任务", color = accent, fontSize = 13.sp, modifier = Modifier.noRippleClickable(onOpenTasks))
        }
    }
}

/** Title row while selecting: close, count and select-all toggle. */
@Composable
internal fun SelectionHeader(count: Int, allSelected: Boolean, onExit: () -> Unit, onToggleAll: () -> Unit) {
    val chrome = LocalThemeChrome.current
    // Uses more vertical padding than Header's column, which lets this single row sit at a similar
    // height.
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Close, contentDescription = "退出多选", tint = chrome.onBackground, modifier = Modifier.noRippleClickable(onExit))
        Text("已选 $count 个", color = chrome.onBackground, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 12.dp).weight(1f))
        // The label only reflects allSelected as passed in; whether every item is selected is
        // worked out by the caller, and onToggleAll decides the effect.
        Text(if (allSelected) "取消全选" else "全选", color = LocalAppAccent.current, fontSize = 14.sp, modifier = Modifier.noRippleClickable(onToggleAll))
    }
}

/**
 * An exhaustive when over the enum, so adding a BigVideoFilter entry will not compile until it
 * gets a label here.
 */
internal fun filterLabel(filter: BigVideoFilter): String = when (filter) {
    BigVideoFilter.ALL -> "全部"
    BigVideoFilter.UNPROCESSED -> "未处理"
    BigVideoFilter.COMPRESSING -> "压缩中"
    BigVideoFilter.COMPLETE -> "已压缩"
    BigVideoFilter.PENDING_DELETE -> "待删除"
}

/**
 * Also exhaustive; a new BigVideoSort entry needs a label before the chip row compiles.
 */
private fun sortLabel(sort: BigVideoSort): String = when (sort) {
    BigVideoSort.SIZE -> "按大小"
    BigVideoSort.DURATION -> "按时长"
    BigVideoSort.DATE -> "按日期"
}

/** Sort chips, then filter chips; one line that scrolls sideways. */
@Composable
internal fun ControlRow(sort: BigVideoSort, filter: BigVideoFilter, onSort: (BigVideoSort) -> Unit, onFilter: (BigVideoFilter) -> Unit) {
    // horizontalScroll comes before padding, so the 20dp side padding scrolls with the chips
    // instead of staying fixed at the edges.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips follow enum declaration order, sort chips first and then filter chips; in each
        // group only the entry equal to the current value is highlighted.
        BigVideoSort.entries.forEach { ControlChip(sortLabel(it), it == sort) { onSort(it) } }
        BigVideoFilter.entries.forEach { ControlChip(filterLabel(it), it == filter) { onFilter(it) } }
    }
}

/**
 * A pill-shaped text chip; when on is true it gets accent text, semibold weight and a 14% accent
 * tint.
 */
@Composable
private fun ControlChip(label: String, on: Boolean, onClick: () -> Unit) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    // Modifier order matters here: clip shapes the background, and the click area is applied
    // before padding, so the padding is tappable too.
    Text(
        label,
        color = if (on) accent else chrome.onBackground,
        fontSize = 14.sp,
        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier.clip(RoundedCornerShape(14.dp))
            .background(if (on) accent.copy(alpha = 0.14f) else chrome.surface)
            .noRippleClickable(onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

@Composable
internal fun EmptyState(filter: BigVideoFilter) {
    // Fills all available space and centres the message, so the caller must give it a bounded
    // area.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            if (filter == BigVideoFilter.ALL) "没有超过阈值的视频" else "“${filterLabel(filter)}”下没有视频",
            color = LocalThemeChrome.current.muted,
            fontSize = 14.sp,
        )
    }
}

/** Bottom bar: selection actions while selecting, otherwise the pending-delete summary. */
@Composable
internal fun BottomActions(
    modifier: Modifier,
    selecting: Boolean,
    selectedItems: List<MediaItem>,
    pendingDeleteCount: Int,
    pendingDeleteBytes: Long,
    onMarkDelete: () -> Unit,
    onCompress: () -> Unit,
    onProcessDelete: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    // The outer padding(16.dp) comes before clip, so it acts as a margin outside the rounded
    // surface, and the second padding insets the content inside it.
    Row(
        modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(20.dp)).background(chrome.surface).padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selecting) {
            // Selected count and summed size; this still shows while nothing is selected.
            Text("已选 ${selectedItems.size} · ${formatBytes(selectedItems.sumOf { it.size })}", color = chrome.muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // Mark-delete and compress appear only once at least one item is selected, so those
            // callbacks never fire with an empty selection from here.
            if (selectedItems.isNotEmpty()) {
                Text("标记删除", color = chrome.danger, fontSize = 14.sp, modifier = Modifier.noRippleClickable(onMarkDelete))
                Text("压缩", color = accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.noRippleClickable(onCompress))
            }
        } else {
            // The pending-delete summary and its action show even when the count is zero.
            Text("待删除 $pendingDeleteCount 个 · ${formatBytes(pendingDeleteBytes)}", color = chrome.muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text("去处理", color = chrome.danger, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.noRippleClickable(onProcessDelete))
        }
    }
}
