/*
 * Shows the large videos as a filterable, sortable list and lets the user preview them,
 * multi-select them, send them to compression or mark originals for deletion. All screen state
 * lives in remembered variables inside Content. The constructor supplies the task and history
 * lists plus callbacks that do the real work, and their return values decide how that state
 * changes. Deletion runs in two steps: marking only adds URIs to a local set, and nothing is
 * removed until the confirm dialog calls onDeleteOriginals. Compression is also deferred:
 * confirming a profile stores a pending request, and an effect sends it out on a later pass.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.data.CompressionProfile
import com.jalnetra.photo.data.VideoCompressionResults
import com.jalnetra.photo.data.local.CompressionHistoryEntity
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.domain.BigVideoFilter
import com.jalnetra.photo.domain.BigVideoSort
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.components.AppDialogTone
import com.jalnetra.photo.ui.components.AppMessageDialog
import com.jalnetra.photo.ui.organize.OrganizeAction
import com.jalnetra.photo.ui.organize.OrganizeStrategy
import com.jalnetra.photo.ui.organize.components.FolderPickerOverlay
import com.jalnetra.photo.ui.organize.components.ImagePreviewMode
import com.jalnetra.photo.ui.util.formatBytes
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Keeps no mutable state of its own. Every value shown comes from the constructor or from state
 * remembered in Content, so a new instance with fresh tasks or deletedUris changes what is shown
 * on the next composition.
 */
class BigVideoStrategy(
    private val listState: LazyListState,
    private val tasks: List<VideoCompressionTaskEntity>,
    private val history: List<CompressionHistoryEntity> = emptyList(),
    private val thresholdMb: Int,
    private val recycleBinEnabled: Boolean,
    private val deletedUris: Set<String>,
    private val onSetThresholdMb: (Int) -> Unit,
    private val onEnqueueCompression: (List<MediaItem>, CompressionProfile) -> Boolean,
    private val onCancelCompression: (String) -> Unit,
    private val onRetryCompression: (String) -> Unit,
    private val onClearFinishedTasks: () -> Unit,
    private val onDeleteCompressedVideo: (String, (Boolean) -> Unit) -> Unit,
    private val onDeleteOriginals: (List<MediaItem>) -> List<MediaItem>,
    internal val favoriteUris: Set<String> = emptySet(),
    internal val onToggleFavorite: (MediaItem) -> Unit = {},
    internal val compressionAllowed: Boolean = true,
    internal val onMembershipRequired: () -> Unit = {}
) : OrganizeStrategy {
    // While previewIndex is set, only the preview and its folder picker are drawn. The function
    // returns early, so the list, the bottom bar and every modal are skipped until the preview
    // closes.
    @Composable
    override fun Content(items: List<MediaItem>, organizedUris: Set<String>, onAction: (MediaItem, OrganizeAction) -> Boolean, onClose: () -> Unit) {
        val context = LocalContext.current
        // Remembered per context and used only to read and write the first-use flag for the guide.
        val store = remember(context) { SettingsStore(context) }
        val scope = rememberCoroutineScope()
        // Holds one dialog slot, so at most one modal is open at a time; null means none.
        var modal by remember { mutableStateOf<BigVideoModal?>(null) }
        // Set by the compression dialog and consumed by the LaunchedEffect below, which clears it
        // again after dispatch.
        var pendingCompression by remember { mutableStateOf<PendingCompression?>(null) }
        var sort by remember { mutableStateOf(BigVideoSort.SIZE) }
        var filter by remember { mutableStateOf(BigVideoFilter.ALL) }
        var selecting by remember { mutableStateOf(false) }
        var selectedUris by remember { mutableStateOf(setOf<String>()) }
        // Marks stay local until the user confirms; they are lost if this composition leaves the
        // screen.
        var pendingDeleteUris by remember { mutableStateOf(setOf<String>()) }
        // Holds originals already moved to the recycle bin, so they disappear at once, before the
        // caller's items or deletedUris catch up.
        var hiddenUris by remember { mutableStateOf(setOf<String>()) }
        var previewIndex by remember { mutableStateOf<Int?>(null) }
        var folderTarget by remember { mutableStateOf<MediaItem?>(null) }
        var albumNames by remember { mutableStateOf(AlbumFolderStore.get(context, MediaType.VIDEO)) }
        // Runs again only if store changes. It sets modal to Guide while the flag is unset and
        // otherwise clears any modal.
        LaunchedEffect(store) { modal = if (store.isFirstUse("first_use_small_videos_v1")) BigVideoModal.Guide else null }
        // Maps each source URI string to its latest compression result, built from the tasks, the
        // history and a URI-to-name map of the current items; a URI with no entry counts as
        // unprocessed.
        val compressionResultByUri = remember(tasks, history, items) { VideoCompressionResults.latestBySource(tasks, history, items.associate { it.uri.toString() to it.name }) }
        // compressionResultByUri is not a key here, but it depends only on tasks, history and
        // items, which are keys, so the filter never reads a stale map.
        val visibleItems = remember(items, sort, filter, tasks, history, pendingDeleteUris, hiddenUris, deletedUris) {
            val filtered = items.filter { item ->
                val uriText = item.uri.toString()
                uriText !in hiddenUris && uriText !in deletedUris && when(filter) {
                    BigVideoFilter.ALL -> true
                    BigVideoFilter.UNPROCESSED -> compressionResultByUri[uriText] == null
                    // status is read with ?. and then .let, so a missing result gives null, which
                    // matches neither status and leaves the item out.
                    BigVideoFilter.COMPRESSING -> compressionResultByUri[uriText]?.status.let { it == "QUEUED" || it == "RUNNING" }
                    BigVideoFilter.COMPLETE -> compressionResultByUri[uriText]?.status == "COMPLETE"
                    // This filter ignores compression status and shows exactly the marked
                    // originals that are still visible.
                    BigVideoFilter.PENDING_DELETE -> uriText in pendingDeleteUris
                }
            }
            // Every sort puts the largest value first. sortedByDescending is stable, so items with
            // equal size, duration or date keep their input order.
            when(sort) {
                BigVideoSort.SIZE -> filtered.sortedByDescending { it.size }
                BigVideoSort.DURATION -> filtered.sortedByDescending { it.durationMs }
                BigVideoSort.DATE -> filtered.sortedByDescending { it.dateTaken }
            }
        }
        // Ignores sort and filter, so the header works on all remaining videos whatever filter is
        // active.
        val sourceItems = remember(items, deletedUris, hiddenUris) { items.filter { it.uri.toString() !in hiddenUris && it.uri.toString() !in deletedUris } }
        // Built from all items rather than visibleItems, so a selection made before a filter
        // change is still acted on.
        val selectedItems = items.filter { it.uri.toString() in selectedUris }
        val pendingDeleteItems = items.filter { it.uri.toString() in pendingDeleteUris }
        val pendingDeleteBytes = pendingDeleteItems.sumOf { it.size }
        // Counts tasks rather than list items, so a task whose source is hidden still counts.
        val activeTaskCount = tasks.count { it.status == "QUEUED" || it.status == "RUNNING" }
        // False for an empty list, so the select-all toggle never reports a full selection of
        // nothing.
        val allSelected = visibleItems.isNotEmpty() && visibleItems.all { it.uri.toString() in selectedUris }
        fun exitSelection() { selecting = false; selectedUris = emptySet() }
        // Back is taken over only while selecting; otherwise it goes to whatever handles it
        // outside this screen.
        BackHandler(enabled = selecting) { exitSelection() }
        // The dialog clears modal and sets pendingCompression in the same step. Running the
        // enqueue here, after yield(), lets the closed dialog recompose before the possibly slow
        // callback runs.
        LaunchedEffect(pendingCompression) {
            val pending = pendingCompression ?: return@LaunchedEffect
            yield()
            recordCompressionUi("enqueue_dispatch count=${pending.targets.size} profile=${pending.profile.name}")
            // Only on success does selection end and the targets leave the delete queue. On
            // failure both are kept so the user can try again.
            if (onEnqueueCompression(pending.targets, pending.profile)) { exitSelection(); pendingDeleteUris -= pending.targets.map { it.uri.toString() }.toSet() }
            // Cleared in both outcomes. That restarts this effect, which returns at once because
            // the value is null.
            pendingCompression = null
        }
        // The index is clamped to the current list. With 3 visible items and previewIndex 5 it
        // becomes 2. With none it becomes 0, getOrNull returns null, the let exits, and the normal
        // list is drawn.
        previewIndex?.let { rawIndex ->
            val index = rawIndex.coerceIn(0, (visibleItems.size - 1).coerceAtLeast(0))
            val current = visibleItems.getOrNull(index) ?: return@let
            // Toggling an original for deletion is refused while its compression is QUEUED or
            // RUNNING, matching the check in onMarkDelete and the tasks dialog.
            ImagePreviewMode(current, visibleItems, index, isFirstRunGuideVisible = true, keepBottomActionVisible = true, isLinglongHiddenAction = pendingDeleteUris, onToggleLinglongHidden = { uri ->
                val result = compressionResultByUri[uri]; if (result?.status == "QUEUED" || result?.status == "RUNNING") Toast.makeText(context, "压缩进行中，暂不能删除原视频", Toast.LENGTH_SHORT).show() else pendingDeleteUris = pendingDeleteUris.toggle(uri)
            }, onClearLinglongHidden = { uri -> pendingDeleteUris -= uri }, onIndexChange = { previewIndex = it }, onAddToAlbum = { folderTarget = current }, onClose = { previewIndex = null })
            // Folder names are item paths that are not blank, followed by stored album names,
            // deduplicated without regard to case. Item paths come first, so their spelling wins.
            folderTarget?.let { target ->
                val albumFolderNames = (items.map { item -> item.relativePath }.filter { item -> item.isNotBlank() } + albumNames).distinctBy { item -> item.lowercase() }
                // createFolder returns null when the new path already exists in any letter case,
                // and in that case nothing is added. On confirm, saving runs in a coroutine,
                // closes the picker through its callback and refreshes albumNames with the names
                // it reports.
                FolderPickerOverlay(folderNames = albumFolderNames, items = items, folderCreatedAtByName = albumNames.associateWith { item -> AlbumFolderStore.createdAt(context, item, MediaType.VIDEO) }, lastTargetFolderName = AlbumFolderStore.getLastTarget(context, MediaType.VIDEO), selectedCount = 1, keepSourceOnTarget = true, sourceItems = listOf(target), isRecycleBinEnabled = true, allowDestructiveActions = true, canCreateFolder = true, createFolder = { parent, name -> AlbumFolderStore.createdPath(parent, name, MediaType.VIDEO)?.takeUnless { path -> albumFolderNames.any { existing -> existing.equals(path, ignoreCase = true) } }?.also { path -> albumNames = AlbumFolderStore.add(context, path, MediaType.VIDEO) } }, onConfirm = { folderName, tags -> scope.launch { saveOrganizedVideoToFolder(context, target, folderName, tags, items, { folderTarget = null }) { names -> albumNames = names } } }, onDismiss = { folderTarget = null })
            }
            // Ends this composition here, so no modal can open on top of the preview.
            return
        }
        Box(modifier = Modifier.fillMaxSize().background(Color.Transparent)) {
            Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // Select-all works only on the visible items. Pressing it when everything visible is
            // selected clears the whole selection, including any hidden selected URIs.
            if (selecting) SelectionHeader(selectedUris.size, allSelected, { exitSelection() }) { selectedUris = if (allSelected) emptySet() else visibleItems.map { it.uri.toString() }.toSet() }
            else Header(onClose, sourceItems, thresholdMb, activeTaskCount, { recordCompressionUi("threshold_open"); modal = BigVideoModal.Threshold }, { selecting = true }) { recordCompressionUi("tasks_open"); modal = BigVideoModal.Tasks }
            // Each change of sort or filter scrolls back to the first item, because the old
            // position has no meaning in the reordered list.
            ControlRow(sort, filter, { sort = it; listState.requestScrollToItem(0) }) { filter = it; listState.requestScrollToItem(0) }
            if (visibleItems.isEmpty()) EmptyState(filter) else {
                val hasBottomActions = selecting || pendingDeleteUris.isNotEmpty()
                // The extra 96 dp of bottom padding keeps the last row clear of the overlaid
                // bottom bar. Rows use the URI string as their key, so they keep their state while
                // the list is reordered.
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = if (hasBottomActions) 96.dp else 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { items(visibleItems.size, key = { visibleItems[it].uri.toString() }) { BigVideoItem(it, visibleItems, compressionResultByUri, this@BigVideoStrategy, { selectedUris }, { selectedUris = it }, { pendingDeleteUris }, { pendingDeleteUris = it }, { selecting }, { selecting = it }, { previewIndex = it }) { modal = it } } }
            }
            }
            // In onMarkDelete, originals still compressing are left out. For example, with 5
            // selected and 2 running, 3 are marked, selection ends and the toast reports 2.
            // onCompress opens the profile dialog only when compressionAllowed is set.
            if (selecting || pendingDeleteUris.isNotEmpty()) BottomActions(
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding(),
                selecting = selecting,
                selectedItems = selectedItems,
                pendingDeleteCount = pendingDeleteUris.size,
                pendingDeleteBytes = pendingDeleteBytes,
                onMarkDelete = {
                    val processing = selectedUris.filter { compressionResultByUri[it]?.status == "QUEUED" || compressionResultByUri[it]?.status == "RUNNING" }.toSet()
                    pendingDeleteUris += selectedUris - processing
                    exitSelection()
                    if (processing.isNotEmpty()) Toast.makeText(context, "${processing.size} 个原视频正在压缩，未加入删除队列", Toast.LENGTH_LONG).show()
                },
                onCompress = { if (compressionAllowed) { recordCompressionUi("profile_open source=selection count=${selectedItems.size}"); modal = BigVideoModal.Compression(selectedItems) } else onMembershipRequired() },
                onProcessDelete = { val itemsToDelete = items.filter { it.uri.toString() in pendingDeleteUris }; if (itemsToDelete.isNotEmpty()) modal = BigVideoModal.ConfirmOriginalDelete(itemsToDelete) }
            )
        }
        // Dialogs are drawn after the Box, so they sit above both the list and the bottom bar.
        when(val current = modal) {
            // Back and outside taps do nothing; only the confirm button closes the guide, and only
            // it saves the first-use flag.
            BigVideoModal.Guide -> AppMessageDialog(
                title = "超大视频怎么整理？",
                message = "这里展示超过当前阈值大小的视频。你可以排序筛选、预览、多选压缩或标记删除原视频。压缩会生成经过校验的新副本并保留原视频；标记后，只有点击底部“去处理”并再次确认才会提交。",
                confirmText = "知道了",
                onConfirm = { modal = null; scope.launch { store.markFirstUseCompleted("first_use_small_videos_v1") } },
                onDismiss = {},
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
            is BigVideoModal.Compression -> CompressionProfileDialog(current.targets, { recordCompressionUi("profile_dismiss count=${current.targets.size}"); modal = null }) { profile ->
                recordCompressionUi("profile_confirm count=${current.targets.size} profile=${profile.name}")
                // The dialog is closed before the request is stored, so the effect never finds it
                // still on screen.
                modal = null
                // A new PendingCompression object is created each time, so the same targets
                // confirmed twice still restart the effect.
                pendingCompression = PendingCompression(current.targets, profile)
            }
            is BigVideoModal.CompressedDetail -> CompressedVideoDetailDialog(current.task, { modal = null }, { modal = BigVideoModal.ConfirmCompressedDelete(current.task) })
            is BigVideoModal.ConfirmCompressedDelete -> {
                // The result callback picks the toast text and length, with a longer toast on
                // failure.
                val task = current.task
                AppMessageDialog(
                    title = "删除压缩版？",
                    message = "将删除 ${formatBytes(task.actualOutputSize)} 的压缩版文件，原视频“${task.sourceName}”会保留。",
                    confirmText = "删除压缩版",
                    onConfirm = {
                        modal = null
                        onDeleteCompressedVideo(task.taskId) { deleted ->
                            Toast.makeText(context, if (deleted) "压缩版已删除，原视频已保留" else "压缩版删除失败，请稍后重试", if (deleted) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
                        }
                    },
                    onDismiss = { modal = null },
                    dismissText = "取消",
                    tone = AppDialogTone.DANGER
                )
            }
            is BigVideoModal.ConfirmOriginalDelete -> {
                val targets = current.items
                // Starts as null and returns to null whenever targets, tasks or history change.
                // The confirm button stays disabled until the count has been worked out again.
                val compressedCount = remember(targets, tasks, history) { mutableStateOf<Int?>(null) }
                // Counts the targets whose latest result reports isActiveDuplicate for that item
                // and context.
                LaunchedEffect(targets, tasks, history) { compressedCount.value = targets.count { compressionResultByUri[it.uri.toString()]?.isActiveDuplicate(it, context) == true } }
                // onConfirm clears only the items onDeleteOriginals reports as removed. With the
                // recycle bin they are hidden at once. Without it they stay listed until
                // deletedUris includes them, and the toast only tells the user to confirm in the
                // system dialog.
                AppMessageDialog(
                    title = if (recycleBinEnabled) "将 ${targets.size} 个原视频移入回收站？" else "删除 ${targets.size} 个原视频？",
                    message = buildString {
                        // The first sentence depends only on the recycle-bin setting; the second
                        // waits for compressedCount.
                        append(
                            if (recycleBinEnabled) "这些原视频会移入轻相册回收站，之后仍可恢复。"
                            else "删除后无法在轻相册内恢复。部分手机仍会保留在系统相册的“最近删除”中，如需立即释放空间，请前往系统相册清空。"
                        )
                        // While the count is still null, a line saying the check is in progress is
                        // shown instead.
                        compressedCount.value?.let { count ->
                            append(
                                if (count > 0) "其中 $count 个视频已有压缩版，压缩版会保留。"
                                else "未确认有可访问的压缩版，此操作不会生成压缩版。"
                            )
                        } ?: append("正在核实压缩版是否可访问。")
                    },
                    confirmText = if (recycleBinEnabled) "移入回收站" else "删除原视频",
                    onConfirm = {
                        val removed = onDeleteOriginals(targets)
                        val removedUris = removed.map { it.uri.toString() }.toSet()
                        if (recycleBinEnabled) hiddenUris += removedUris
                        pendingDeleteUris -= removedUris
                        modal = null
                        if (removed.isNotEmpty()) Toast.makeText(
                            context,
                            if (recycleBinEnabled) "已移入回收站，可在回收站中恢复" else "请在系统弹窗中确认删除",
                            Toast.LENGTH_LONG
                        ).show()
                    },
                    onDismiss = { modal = null },
                    dismissText = "取消",
                    confirmEnabled = compressedCount.value != null,
                    tone = AppDialogTone.DANGER
                )
            }
            // Retry is gated on compressionAllowed but cancel is not. The last callback marks a
            // source for deletion with the same in-progress check used elsewhere.
            BigVideoModal.Tasks -> CompressionTasksDialog(tasks, { modal = null }, onCancelCompression, { taskId -> if (compressionAllowed) onRetryCompression(taskId) else onMembershipRequired() }, onClearFinishedTasks) { uri ->
                val result = compressionResultByUri[uri]; if (result?.status == "QUEUED" || result?.status == "RUNNING") Toast.makeText(context, "压缩进行中，暂不能删除原视频", Toast.LENGTH_SHORT).show() else { pendingDeleteUris += uri; Toast.makeText(context, "已标记删除原视频，压缩版会保留", Toast.LENGTH_SHORT).show() }
            }
            // A new threshold goes to the caller, which is expected to refilter items; the dialog
            // then closes.
            BigVideoModal.Threshold -> ThresholdDialog(thresholdMb, { modal = null }) { onSetThresholdMb(it); modal = null }
            // No modal is open, so nothing is drawn.
            null -> Unit
        }
    }

    // Plain state accessors the split-out actions (checkGuideSeen, StartSelectionAction,
    // ToggleOrPreviewAction, refreshCompressedCount, moveAndTag) go through.
    internal companion object {
        /**
         * Each helper here only reads or sets .value, so callers see the same snapshot state
         * Content reads.
         */
        fun readModal(state: MutableState<BigVideoModal?>) = state.value
        fun writeModal(state: MutableState<BigVideoModal?>, value: BigVideoModal?) { state.value = value }
        fun readSelecting(state: MutableState<Boolean>) = state.value
        fun writeSelecting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        fun readSelectedUris(state: MutableState<Set<String>>) = state.value
        fun writeSelectedUris(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
        fun writePreviewIndex(state: MutableState<Int>, value: Int) { state.value = value }
        fun writeCompressedCount(state: MutableState<Int>, value: Int) { state.value = value }
        fun writeOrganizeTarget(state: MutableState<MediaItem?>, value: MediaItem?) { state.value = value }
        fun readCustomVideoFolders(state: MutableState<List<String>>) = state.value
    }
}
