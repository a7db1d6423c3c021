/*
 * Lets the user review groups of similar photos, mark photos for deletion and delete them.
 * Per-group drafts are loaded from SimilarityReviewStore once, held in a state map, and written
 * back on every edit together with the resume key. Each composition builds a snapshot of groups
 * from the items, the removed URIs and the drafts, then filters it by the sort, category and
 * similarity-score chips; whether a group is an exact duplicate is worked out later and cached per
 * group. Marked photos, or a smart-pick plan built only while its sheet or preview is open, go to
 * the delete controller, whose batch callback prunes the drafts.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.SimilarityIndexState
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.formatBytes
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * Chip indexes follow these lists: sort uses 0 to 2, category 1 is the exact-duplicate filter that
 * is persisted, and a level label is picked by the level's position among the distinct levels.
 */
private val reviewSortLabels = listOf("按可省空间", "按张数", "按日期")
private val reviewCategoryLabels = listOf("全部", "完全重复", "相似")
private val reviewLevelLabels = listOf("全部相似度", "中等以上", "高度相似")

/**
 * Review of the similar-photo groups: marks to delete are kept per group as drafts in
 * [SimilarityReviewStore] (with the resume position and the confidence filter), the smart pick
 * marks many groups at once, and marked photos go through the system delete request.
 */
@Composable
internal fun SimilarityReviewScreen(
    items: List<MediaItem>,
    allMedia: List<MediaItem>,
    hasFullMediaAccess: Boolean,
    onRequestMediaAccess: () -> Unit,
    listState: LazyListState,
    indexState: SimilarityIndexState,
    indexCurrent: Boolean,
    memberAllowed: Boolean,
    onMembershipRequired: () -> Unit,
    onStartAnalysis: () -> Unit,
    onRebuildAllAnalysis: () -> Unit,
    excludedGroupCount: Int,
    onRestoreAllGroups: () -> Unit,
    deletedUris: Set<String>,
    onFilesDeleted: (List<String>) -> Unit,
    onDeleteRunningChanged: (Boolean) -> Unit,
    onClose: () -> Unit,
    onExcludeGroup: (List<MediaItem>) -> Unit = {},
    onRestoreGroup: (List<MediaItem>) -> Unit = {},
) {
    val context = LocalContext.current
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    val store = remember(context) { SimilarityReviewStore.get(context) }
    // Both maps are keyed by group key; duplicates caches the exact-duplicate check so each group
    // is checked only once.
    val drafts = remember { mutableStateMapOf<String, SimilarityReviewDraft>() }
    val duplicates = remember { mutableStateMapOf<String, Boolean>() }
    var loaded by remember { mutableStateOf(false) }
    var removedFiles by remember { mutableStateOf(emptySet<String>()) }
    var sort by remember { mutableIntStateOf(0) }
    var hideReviewed by remember { mutableStateOf(false) }
    // Opens on the exact-duplicate category when the stored flag is set.
    var category by remember { mutableIntStateOf(if (store.duplicateOnlyFilter) 1 else 0) }
    // A percentage; it is divided by 100 before being compared with group confidence.
    var score by remember { mutableIntStateOf(store.similarityFilterScore) }
    var lastExcluded by remember { mutableStateOf<List<MediaItem>?>(null) }
    var smartOpen by remember { mutableStateOf(false) }
    var smartPreview by remember { mutableStateOf(false) }
    // Held as a state object because it is passed into buildSmartSelectionPlan as well as read
    // here.
    val smartLimit = remember { mutableIntStateOf(20) }
    // loaded turns true only after the stored drafts are in the map, which gates the resume
    // scroll.
    LaunchedEffect(store) { drafts.putAll(store.load()); loaded = true }

    // Files deleted on this screen plus those the caller reports as deleted.
    val removed = removedFiles + deletedUris
    // The copied draft map is part of the key, so any draft edit rebuilds the snapshot; the flag
    // passed in is true only when the index is current and no analysis is running.
    val snapshot = remember(items, allMedia, removed, drafts.toMap(), indexCurrent, indexState.isActivelyRunning) {
        buildReviewListSnapshot(items, allMedia, removed, drafts.toMap(), indexCurrent && !indexState.isActivelyRunning)
    }
    val filtered = filterReviewGroups(snapshot, sort, hideReviewed, category, drafts, duplicates, score / 100f)
    val levels = similarityFilterLevels(snapshot.groups, duplicates)
    LaunchedEffect(snapshot.groups.map { it.key }) {
        // Runs when the set of group keys changes, and checks only groups with no cached answer
        // yet.
        snapshot.groups.filter { it.key !in duplicates }.forEach { duplicates[it.key] = store.isDuplicate(context, it.key, it.photos) }
    }
    // Resume at the group last worked on, once the drafts are in.
    LaunchedEffect(loaded) {
        val index = filtered.indexOfFirst { it.key == store.resumeKey }
        if (loaded && index > 0) listState.scrollToItem(index)
    }
    fun edit(group: ReviewGroup, change: (SimilarityReviewDraft) -> SimilarityReviewDraft) {
        // A group with no draft starts with all its photos as members. Every edit is saved and
        // makes that group the resume point.
        val draft = change(drafts[group.key] ?: SimilarityReviewDraft(memberUris = group.photos.mapTo(mutableSetOf()) { it.uri.toString() }))
        drafts[group.key] = draft
        store.save(group.key, draft)
        store.resumeKey = group.key
    }

    val controller = rememberSimilarityDeleteController(
        onBatchDeleted = { uris ->
            val gone = uris.toSet()
            removedFiles = removedFiles + gone
            drafts.keys.toList().forEach { key -> drafts[key]?.let { if (it.deleteUris.any(gone::contains)) { drafts[key] = it.afterDeletion(gone); store.save(key, drafts.getValue(key)) } } }
        },
        onFilesDeleted = onFilesDeleted,
        onRunningChanged = onDeleteRunningChanged,
        onComplete = { result ->
            if (result.deletedCount > 0) Toast.makeText(context, "已删除 ${result.deletedCount} 张，释放 ${formatBytes(result.deletedBytes)}", Toast.LENGTH_SHORT).show()
        },
    )
    // associateBy keeps the last value per key, so an entry in items wins over one in allMedia
    // with the same URI.
    val byUri = remember(items, allMedia) { (allMedia + items).associateBy { it.uri.toString() } }
    // The union of all drafts' marks, without duplicates and removed files; URIs with no known
    // media item are dropped. Two groups marking the same photo count it once.
    val marked = drafts.values.flatMap { it.deleteUris }.distinct().filter { it !in removed }.mapNotNull(byUri::get)
    // Built only while the smart-pick sheet or preview is showing; otherwise there is no plan.
    val plan = if (smartOpen || smartPreview) remember(drafts.toMap(), filtered, smartLimit.intValue) {
        buildSmartSelectionPlan(drafts.toMap(), filtered, emptySet(), snapshot.groups, smartLimit)
    } else null
    // Back closes the preview and returns to the list rather than leaving the screen.
    BackHandler(enabled = smartPreview) { smartPreview = false }

    if (smartPreview && plan != null) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 20.dp)) {
            Text("智能挑选预览", color = chrome.onBackground, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 12.dp))
            SimilaritySmartPreviewPage(
                plan = plan,
                groups = filtered.filter { it.key in plan.deletesByGroup },
                listState = rememberLazyListState(),
                onConfirmSelection = {
                    filtered.filter { it.key in plan.deletesByGroup }.forEach { group -> edit(group) { it.copy(deleteUris = it.deleteUris + plan.deletesByGroup.getValue(group.key), confirmed = false) } }
                    smartPreview = false
                },
                onDelete = {
                    smartPreview = false
                    controller.start(plan.deleteUris.mapNotNull(byUri::get))
                },
            )
        }
        return
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回", tint = chrome.onBackground, modifier = Modifier.noRippleClickable(onClose))
                Text("相似照片", color = chrome.onBackground, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 12.dp).weight(1f))
                Text("智能挑选", color = accent, fontSize = 14.sp, modifier = Modifier.noRippleClickable { if (memberAllowed) smartOpen = true else onMembershipRequired() })
            }
            Column(Modifier.padding(horizontal = 20.dp)) {
                // Shown only with limited media access, as a prompt to grant full access.
                if (!hasFullMediaAccess) ReviewChip("仅能看到部分照片，点此允许访问全部照片", true, onRequestMediaAccess)
                // Shown when the index is out of date or still running.
                if (!indexCurrent || indexState.isActivelyRunning) SimilarityUpdateBanner(indexState, onStartAnalysis)
            }
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                reviewSortLabels.forEachIndexed { index, label -> ReviewChip(label, sort == index) { sort = index } }
                ReviewChip("隐藏已处理", hideReviewed) { hideReviewed = !hideReviewed }
                // Selecting a category also persists whether only exact duplicates are shown.
                reviewCategoryLabels.forEachIndexed { index, label -> ReviewChip(label, category == index) { category = index; store.duplicateOnlyFilter = index == 1 } }
                // One chip per distinct level; the chosen score is persisted for the next visit.
                levels.distinct().forEachIndexed { index, level -> ReviewChip(reviewLevelLabels[index], score == level) { score = level; store.similarityFilterScore = level } }
                // Only the most recently excluded group can be brought back.
                lastExcluded?.let { group -> ReviewChip("撤销排除", true) { onRestoreGroup(group); lastExcluded = null } }
                if (excludedGroupCount > 0) ReviewChip("恢复已排除 $excludedGroupCount 组", false, onRestoreAllGroups)
                ReviewChip("重新分析", false, onRebuildAllAnalysis)
            }
            if (filtered.isEmpty()) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    // Separates having no groups at all from the filters hiding every group.
                    Text(if (snapshot.groups.isEmpty()) "暂无相似照片" else "当前筛选下没有分组", color = chrome.muted, fontSize = 14.sp)
                }
            } else LazyColumn(
                Modifier.fillMaxWidth().weight(1f),
                state = listState,
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = if (marked.isEmpty()) 16.dp else 96.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(filtered, key = { it.key }) { group ->
                    val draft = drafts[group.key] ?: SimilarityReviewDraft()
                    // Shown photos come from visiblePhotos with the drafts, so they may differ
                    // from the group's full photo list.
                    val photos = visiblePhotos(group, drafts)
                    // A recommended keeper is chosen only when at least one photo is shown.
                    val keep = photos.firstOrNull()?.let { recommendedPhoto(photos) }
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(chrome.surface).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "${photos.size} 张" + (if (duplicates[group.key] == true) " · 完全重复" else " · 相似度 ${(group.confidence * 100).toInt()}%") + (if (draft.confirmed) " · 已确认" else ""),
                                color = chrome.onBackground, fontSize = 14.sp, modifier = Modifier.weight(1f),
                            )
                            Text("排除", color = chrome.muted, fontSize = 13.sp, modifier = Modifier.noRippleClickable {
                                // The photos are remembered for the undo chip before the draft is
                                // removed from the store and memory and the group is handed to the
                                // caller.
                                lastExcluded = group.photos
                                store.remove(group.key); drafts.remove(group.key)
                                onExcludeGroup(group.photos)
                            })
                            Text(if (draft.confirmed) "取消确认" else "确认", color = accent, fontSize = 13.sp, modifier = Modifier.padding(start = 14.dp).noRippleClickable {
                                // Tapping a confirmed group unconfirms it; otherwise it is
                                // confirmed with the photos currently shown.
                                edit(group) { if (it.confirmed) it.copy(confirmed = false) else it.confirm(photos.mapTo(mutableSetOf()) { p -> p.uri.toString() }) }
                            })
                        }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(photos, key = { it.uri.toString() }) { photo ->
                                val uri = photo.uri.toString()
                                val toDelete = uri in draft.deleteUris
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // Tapping a thumbnail toggles that photo's delete mark in the
                                    // group's draft.
                                    MediaThumbnail(photo.uri, Modifier.size(96.dp).clip(RoundedCornerShape(10.dp)).noRippleClickable { edit(group) { it.toggle(uri) } }, targetPx = 240)
                                    Text(
                                        when { toDelete -> "删除"; photo == keep -> "推荐保留"; else -> formatBytes(photo.size) },
                                        color = if (toDelete) chrome.danger else if (photo == keep) accent else chrome.muted,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        if (marked.isNotEmpty()) Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(16.dp).clip(RoundedCornerShape(20.dp)).background(chrome.surface).padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Count and total size of all marked photos across every group, not just the visible
            // ones.
            Text("已标记 ${marked.size} 张 · ${formatBytes(marked.sumOf { it.size })}", color = chrome.muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(if (controller.busy) "删除中…" else "删除", color = chrome.danger, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.noRippleClickable { controller.start(marked) })
        }
    }
    // Drawn over the list; choosing review closes the sheet and opens the full preview page.
    if (smartOpen) SimilaritySmartSelectionSheet(
        limit = smartLimit.intValue,
        plan = plan,
        onLimit = { smartLimit.intValue = it },
        onDismiss = { smartOpen = false },
        onReview = { smartOpen = false; smartPreview = true },
    )
}

/**
 * A selected chip uses accent text on a 14 percent accent background; others use the plain
 * surface.
 */
@Composable
private fun ReviewChip(label: String, on: Boolean, onClick: () -> Unit) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    Text(
        label,
        color = if (on) accent else chrome.onBackground,
        fontSize = 13.sp,
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(if (on) accent.copy(alpha = 0.14f) else chrome.surface).noRippleClickable(onClick).padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
