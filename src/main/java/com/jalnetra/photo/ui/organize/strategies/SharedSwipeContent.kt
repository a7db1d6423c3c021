/*
 * Runs a swipe-to-organize session over the items whose URIs are not in organizedUris, showing one
 * card at a time from a queue. A released drag becomes a direction, the stored gesture settings
 * turn it into keep, delete, overview or categorize, and commit, categorize and undo all move the
 * shared card index and undo stack together. Categorizing goes through categorizeAndMove and, if
 * the system asks for write permission, comes back through the activity-result launcher and
 * retryCategorizeAfterPermission. Once the index passes the end of the queue, a completion overlay
 * shows the session's handled items and an achievement summary, and resetting refills the queue
 * from them.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.data.MediaMoveRequest
import com.jalnetra.photo.data.MediaTagStore
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.domain.AchievementSummary
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeScope
import com.jalnetra.photo.domain.OrganizeStatus
import com.jalnetra.photo.domain.organizeCompletionUiState
import com.jalnetra.photo.domain.toOrganizeContext
import com.jalnetra.photo.ui.components.GestureDirection
import com.jalnetra.photo.ui.components.GestureHint
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.components.VideoPlayer
import com.jalnetra.photo.ui.organize.OrganizeAction
import androidx.compose.ui.geometry.Offset
import com.jalnetra.photo.ui.organize.components.DragFolderPointer
import com.jalnetra.photo.ui.organize.components.DragFolderStrip
import com.jalnetra.photo.ui.organize.components.OrganizeCompletionOverlay
import com.jalnetra.photo.ui.organize.components.PickerTreeRow
import com.jalnetra.photo.ui.organize.components.QuickCategorizeOverlay
import com.jalnetra.photo.data.folderPathKey
import com.jalnetra.photo.ui.organize.components.orderedDragFolders
import com.jalnetra.photo.ui.organize.components.PhotoOverviewGrid
import com.jalnetra.photo.ui.organize.components.swipeCardGestures
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable
import kotlinx.coroutines.launch
import java.time.LocalDate
import kotlin.math.abs

/**
 * 共享的卡片滑动整理界面：照片与视频（[isVideoPlayer]）共用。
 * 方向与动作由 [GestureConfig] 决定；左右滑提交 KEEP/DELETE，上滑进入总览，下滑拖入文件夹或在归纳面板选文件夹、打标签，双击收藏，可撤销；首次使用时练习手势。
 */
@Composable
internal fun SharedSwipeContent(
    items: List<MediaItem>,
    allItems: List<MediaItem>,
    organizedUris: Set<String>,
    onAction: (MediaItem, OrganizeAction) -> Boolean,
    onClose: () -> Unit,
    staticLayer: Boolean = false,
    isVideoPlayer: Boolean = false,
    favoriteUris: Set<String> = emptySet(),
    onToggleFavorite: (MediaItem) -> Unit = {},
    immersiveBackground: Boolean = true,
    allowDeleteUndo: Boolean = true,
    scope: OrganizeScope,
    organizeStatuses: Map<String, OrganizeStatus> = emptyMap(),
    onSaveResults: (List<MediaItem>, OrganizeStatus) -> List<MediaItem>,
    onResetResults: (List<MediaItem>, () -> Unit) -> Unit,
    canOrganizeItems: (List<MediaItem>) -> List<MediaItem> = { it },
    onQuotaReached: () -> Unit = {},
    onOpenRecycleBin: () -> Unit = {},
    onViewResults: () -> Unit = {},
) {
    val context = LocalContext.current
    val chrome = LocalThemeChrome.current
    // The store is remembered per context so its flows are collected from one instance; the
    // collectAsState defaults (left delete, right keep, up overview, down categorize) apply until
    // the first stored value arrives.
    val store = remember(context) { SettingsStore(context) }
    val coroutineScope = rememberCoroutineScope()
    val left by store.gestureLeft.collectAsState(GestureAction.DELETE.name)
    val right by store.gestureRight.collectAsState(GestureAction.KEEP.name)
    val up by store.gestureUp.collectAsState(GestureAction.OVERVIEW.name)
    val down by store.gestureDown.collectAsState(GestureAction.CATEGORIZE.name)
    val axisLocked by store.swipeAxisLocked.collectAsState(false)
    // Rebuilt on every recomposition, so a changed setting takes effect on the next swipe without
    // restarting the session.
    val config = GestureConfig.fromStorage(left, right, up, down)
    // The gesture guide runs until one horizontal and one vertical swipe were practised.
    val guideVersion by store.gestureGuideVersion.collectAsState(SettingsStore.CURRENT_GESTURE_GUIDE_VERSION)
    // Starts at horizontal practice; onSwipe moves it to vertical practice and then ends the
    // guide.
    val guideStage = remember { mutableStateOf(GestureGuideStage.HORIZONTAL_PRACTICE) }
    // The collectAsState default equals the current version, so the guide stays hidden until the
    // store actually reports an older version.
    val guideActive = guideVersion < SettingsStore.CURRENT_GESTURE_GUIDE_VERSION
    val gestureHints = listOf(
        GestureHint(GestureDirection.LEFT, gestureLabel(config.leftSwipe)),
        GestureHint(GestureDirection.RIGHT, gestureLabel(config.rightSwipe)),
        GestureHint(GestureDirection.UP, gestureLabel(config.upSwipe)),
        GestureHint(GestureDirection.DOWN, gestureLabel(config.downSwipe)),
    )
    // The session starts with the items not yet organized; later records do not shrink it.
    val sessionStart = remember { System.currentTimeMillis() }
    // Every item the session handled (swipe, categorize, overview batch); a rescan rebuilds the queue but keeps these.
    var handled by remember { mutableStateOf(emptyList<MediaItem>()) }
    // Only the items onSaveResults returns as saved join handled, and distinctBy on the URI keeps
    // one entry per item even when it is saved twice.
    val saveResults: (List<MediaItem>, OrganizeStatus) -> List<MediaItem> = { values, status ->
        onSaveResults(values, status).also { saved -> handled = (handled + saved).distinctBy { it.uri.toString() } }
    }
    // Keyed on items alone: a new items list rebuilds the queue, but a change to organizedUris by
    // itself does not filter it again.
    val queueState = remember(items) { mutableStateOf(items.filter { it.uri.toString() !in organizedUris }) }
    var queue by queueState
    // Reset to the first card whenever items changes; if the card state is ever null, the index
    // falls back to 0.
    val card = remember(items) { mutableStateOf<CardState?>(CardState(0, 0f)) }
    val index = card.value?.index ?: 0
    // Keyed on items so that a new list drops undo entries whose indexes would point into the old
    // queue.
    val undoStack = remember(items) { mutableStateListOf<UndoEntry>() }
    val overviewState = remember { mutableStateOf(false) }
    var overview by overviewState
    // Categorize: dragging toward CATEGORIZE shows the folder strip; releasing over a folder moves
    // the item there (categorizeAndMove), retrying after the system write request when needed.
    val mediaType = if (isVideoPlayer) MediaType.VIDEO else MediaType.PHOTO
    val folderPointer = remember { DragFolderPointer() }
    // Frequent folders for this media type plus the non-blank relative paths of all items, ordered
    // by orderedDragFolders; recomputed only when allItems changes.
    val folders = remember(allItems) {
        orderedDragFolders(AlbumFolderStore.getFrequentFolders(context, mediaType), allItems.map { it.relativePath }.filter { it.isNotBlank() })
    }
    val categorizeBusy = remember { mutableStateOf(false) }
    val pendingCategorize = remember { mutableStateOf<PendingCategorize?>(null) }
    val photoMoveRequest = remember { mutableStateOf<MediaMoveRequest?>(null) }
    val showFolderPicker = remember { mutableStateOf(false) }
    // Handles the system write request raised during a move. The pending request is read and
    // cleared first so a later result cannot reuse it; on RESULT_OK the move is retried, and
    // otherwise the busy flag and pending categorize are cleared so the card can be used again.
    val movePermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        val request = photoMoveRequest.value
        photoMoveRequest.value = null
        if (result.resultCode == Activity.RESULT_OK && request != null) coroutineScope.launch {
            retryCategorizeAfterPermission(
                request, folders, isVideoPlayer, undoStack, context, queueState, card, showFolderPicker, overviewState,
                pendingCategorize, categorizeBusy, saveResults, coroutineScope, mediaType,
            )
        } else {
            categorizeBusy.value = false
            pendingCategorize.value = null
        }
    }
    // Card offset in pixels; the graphics layer reads these for translation and rotation.
    val dragX = remember { Animatable(0f) }
    val dragY = remember { Animatable(0f) }
    val cardCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Swipe distance needed to count as a gesture; at a density of 3 this is 330 px, and half of
    // it (165 px) down shows the folder strip.
    val threshold = with(LocalDensity.current) { 110.dp.toPx() }
    // Null once the index reaches the queue size, which switches the screen to the completion
    // overlay below.
    val current = queue.getOrNull(index)

    // The two axes animate back in separate coroutines so they return at the same time rather than
    // one after the other.
    fun snapBack() { coroutineScope.launch { dragX.animateTo(0f) }; coroutineScope.launch { dragY.animateTo(0f) } }
    // Order matters: the item is recorded as handled and pushed on the undo stack with the index
    // it had, and only then does the card move on. Offsets snap without animation so the next item
    // appears centered.
    fun commit(item: MediaItem, direction: SwipeDirection, action: OrganizeAction) {
        // A refused action (quota) leaves the card where it was.
        if (!onAction(item, action)) { snapBack(); return }
        handled = (handled + item).distinctBy { it.uri.toString() }
        // Example: with recycle-bin undo off, keep, keep, delete leaves an empty stack, so neither
        // the delete nor the two keeps before it can be undone.
        if (action != OrganizeAction.DELETE || allowDeleteUndo) undoStack.add(UndoEntry(index, direction)) else undoStack.clear()
        card.value = CardState(index + 1, 0f)
        coroutineScope.launch { dragX.snapTo(0f); dragY.snapTo(0f) }
    }
    // Busy is set before the coroutine starts, which hides the folder strip at once because
    // categorizeDrag requires it to be false.
    fun categorize(item: MediaItem, target: String?, chosenTags: List<String>?) {
        categorizeBusy.value = true
        coroutineScope.launch {
            // A drag onto a folder carries no tag choice: the item keeps the tags it has.
            val tags = chosenTags ?: MediaTagStore.tagsFor(context, item.uri.toString()).map { it.name }
            // The single item is passed in a fresh state list, and the three trailing fresh states
            // are created per call, so changes made to them there are not seen by this composable.
            categorizeAndMove(
                context, tags, target, mutableStateOf(listOf(item)), saveResults, isVideoPlayer, undoStack,
                showFolderPicker, categorizeBusy, overviewState, queueState, card, pendingCategorize, canOrganizeItems,
                onQuotaReached, mediaType, folders, mutableStateOf(true), mutableStateOf(null), mutableStateOf(false),
                coroutineScope, movePermissionLauncher, photoMoveRequest,
            )
            // Offsets reset only after categorizeAndMove returns, so the card stays where it was
            // dropped until then.
            coroutineScope.launch { dragX.snapTo(0f); dragY.snapTo(0f) }
        }
    }
    // During the guide a horizontal swipe in the horizontal stage advances to vertical practice,
    // and a vertical swipe in the vertical stage stores the guide as completed; swipes in the
    // wrong stage still perform their action.
    fun onSwipe(item: MediaItem, direction: SwipeDirection) {
        if (guideActive) {
            val horizontal = direction == SwipeDirection.LEFT || direction == SwipeDirection.RIGHT
            if (guideStage.value == GestureGuideStage.HORIZONTAL_PRACTICE && horizontal) guideStage.value = GestureGuideStage.VERTICAL_PRACTICE
            else if (guideStage.value == GestureGuideStage.VERTICAL_PRACTICE && !horizontal) coroutineScope.launch { completeGestureGuide(store) }
        }
        val gesture = when (direction) {
            SwipeDirection.LEFT -> config.leftSwipe
            SwipeDirection.RIGHT -> config.rightSwipe
            SwipeDirection.UP -> config.upSwipe
            SwipeDirection.DOWN -> config.downSwipe
        }
        when (gesture) {
            GestureAction.KEEP -> commit(item, direction, OrganizeAction.KEEP)
            GestureAction.DELETE -> commit(item, direction, OrganizeAction.DELETE)
            // Overview and categorize do not advance the card: it springs back and the grid or
            // panel opens on top of it.
            GestureAction.OVERVIEW -> { snapBack(); overview = true }
            GestureAction.CATEGORIZE -> { snapBack(); showFolderPicker.value = true }
            else -> snapBack()
        }
    }
    // Pops the last entry and returns to its index even if that slot no longer holds an item. It
    // then reports UNDO to the caller and, for a categorize entry, moves each recorded file back
    // to its old path, replacing the queue item by identity only when UpdateRelativePath succeeds,
    // and reapplies the saved tags.
    fun undo() {
        val entry = undoStack.removeLastOrNull() ?: return
        val item = queue.getOrNull(entry.index)
        card.value = CardState(entry.index, 0f)
        if (item == null) return
        onAction(item, OrganizeAction.UNDO)
        // A categorize entry also puts the files back and restores their previous tags.
        if (entry.restoreMoves.isNotEmpty() || entry.restoreTags.isNotEmpty()) coroutineScope.launch {
            entry.restoreMoves.forEach { (uri, path) ->
                queue.firstOrNull { it.uri.toString() == uri }?.let { moved ->
                    if (UpdateRelativePath(context, moved, path)()) queue = queue.map { if (it === moved) it.copy(relativePath = path) else it }
                }
            }
            entry.restoreTags.forEach { (uri, tags) -> MediaTagStore.applyTags(context, listOf(uri), tags) }
        }
    }

    // The gesture handler is installed once per item and axis-lock setting, so each callback is
    // read through rememberUpdatedState to see the current item, config and threshold.
    val latestDrag = rememberUpdatedState<(Float, Float) -> Unit> { x, y -> coroutineScope.launch { dragX.snapTo(x); dragY.snapTo(y) } }
    // The folder target is resolved before the pointer is deactivated. Priority is drop on a
    // folder, then release over the strip, then a swipe past the threshold, else spring back.
    // Example: axis "h", x = -400 with a 330 px threshold gives LEFT; axis "v", y = 200 gives no
    // direction.
    val latestDragEnd = rememberUpdatedState<(Float, Float, String) -> Unit> { x, y, axis ->
        val item = current
        val folderTarget = folderPointer.resolve()
        val overStrip = folderPointer.containsPointer()
        folderPointer.active = false
        val direction = when {
            item == null -> null
            axis == "h" && abs(x) > threshold -> if (x < 0) SwipeDirection.LEFT else SwipeDirection.RIGHT
            axis == "v" && abs(y) > threshold -> if (y < 0) SwipeDirection.UP else SwipeDirection.DOWN
            else -> null
        }
        when {
            item != null && folderTarget != null -> categorize(item, folderTarget, null)
            // Over the strip but on no folder: the categorize panel opens.
            overStrip -> { snapBack(); showFolderPicker.value = true }
            item != null && direction != null -> onSwipe(item, direction)
            else -> snapBack()
        }
    }
    val latestCancel = rememberUpdatedState<() -> Unit> { snapBack() }
    val latestDoubleClick = rememberUpdatedState<() -> Unit> { current?.let(onToggleFavorite) }
    val latestClick = rememberUpdatedState<() -> Unit> {}
    val latestLongClick = rememberUpdatedState<(() -> Unit)?>(null)
    // True only when down is set to categorize, the card is dragged down past half the threshold
    // and no categorize is running; SideEffect copies it into the pointer after each successful
    // composition.
    val categorizeDrag = config.downSwipe == GestureAction.CATEGORIZE && dragY.value > threshold * 0.5f && !categorizeBusy.value
    SideEffect { folderPointer.active = categorizeDrag }
    val latestPointer = rememberUpdatedState<(Offset) -> Unit> { folderPointer.position = it }
    val latestCategorizeDrag = rememberUpdatedState(categorizeDrag)
    // Tracks the overview flag, so the gesture handler sees the grid opening or closing without
    // being reinstalled.
    val gestureBlocked = rememberUpdatedState(overview)

    if (current == null) {
        // Completion: every item of the session was handled.
        val events by remember(context) { AppDatabase.getInstance(context).achievementDao().observeEvents() }.collectAsState(emptyList())
        var summary by remember { mutableStateOf<AchievementSummary?>(null) }
        val eventsState = rememberUpdatedState(events)
        // Recomputed whenever the achievement events change, from the session start time and the
        // URIs handled in this session.
        LaunchedEffect(events) { summary = SessionAchievementSummary(sessionStart, handled.mapTo(HashSet()) { it.uri.toString() }, eventsState)() }
        // Deleted URIs are passed empty, and the recycle-bin flag follows allowDeleteUndo.
        val state = organizeCompletionUiState(
            context = scope.toOrganizeContext(),
            sessionItems = handled,
            statuses = organizeStatuses,
            deletedUris = emptySet(),
            recycleBinEnabled = allowDeleteUndo,
            currentYear = LocalDate.now().year,
        )
        OrganizeCompletionOverlay(state, summary, onClose, onOpenRecycleBin, onViewResults) {
            // onResetResults decides when to run the callback; when it does, the handled items
            // become the new queue from the first card, and the handled list and undo stack start
            // empty.
            onResetResults(handled) { queue = handled; handled = emptyList(); card.value = CardState(0, 0f); undoStack.clear() }
        }
        return
    }

    Box(Modifier.fillMaxSize().background(if (immersiveBackground) Color.Black else chrome.surface)) {
        Box(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(top = 56.dp, bottom = 24.dp, start = 16.dp, end = 16.dp)
                .onGloballyPositioned { cardCoordinates.value = it }
                .graphicsLayer {
                    translationX = dragX.value
                    translationY = dragY.value
                    // Tilt follows the horizontal drag at 1 degree per 40 px, e.g. 200 px gives 5
                    // degrees; the static layer keeps the card upright.
                    rotationZ = if (staticLayer) 0f else dragX.value / 40f
                }
                .testTag("swipe_card")
                .pointerInput(current.uri, axisLocked) {
                    swipeCardGestures(
                        axisLocked, dragX.value, dragY.value, { snapBack() }, false, cardCoordinates,
                        latestLongClick, latestCategorizeDrag, latestCancel, latestPointer, gestureBlocked,
                        latestDragEnd, latestDoubleClick, latestClick, latestDrag,
                    )
                },
        ) {
            // The player is used only in video mode and only for items that really are videos;
            // everything else is a thumbnail decoded for about 1080 px.
            if (isVideoPlayer && current.type == MediaType.VIDEO) {
                VideoPlayer(current.uri, Modifier.fillMaxSize())
            } else {
                MediaThumbnail(current.uri, Modifier.fillMaxSize(), targetPx = 1080, scale = ContentScale.Fit)
            }
        }
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("✕", color = chrome.onBackground, fontSize = 20.sp, modifier = Modifier.noRippleClickable(onClose).testTag("swipe_close"))
            Text(
                "${index + 1} / ${queue.size}" + if (current.uri.toString() in favoriteUris) " ♥" else "",
                color = chrome.onBackground, fontSize = 15.sp, modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            )
            if (undoStack.isNotEmpty()) {
                Text("撤销", color = chrome.onBackground, fontSize = 15.sp, modifier = Modifier.noRippleClickable { undo() }.testTag("swipe_undo"))
            }
        }
        AnimatedVisibility(visible = guideActive, modifier = Modifier.fillMaxSize()) {
            with(GestureHintOverlayContent(gestureHints, guideStage)) { Content() }
        }
        if (categorizeDrag) {
            DragFolderStrip(folders, horizontal = true, pointer = folderPointer, modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(12.dp))
        }
        if (showFolderPicker.value) {
            // The panel edits the current item's tags and picks its folder; null keeps it in place.
            var selectedTags by remember(current.uri) { mutableStateOf(emptyList<String>()) }
            var tagDraft by remember { mutableStateOf("") }
            var expandedKeys by remember { mutableStateOf(emptySet<String>()) }
            LaunchedEffect(current.uri) { selectedTags = MediaTagStore.tagsFor(context, current.uri.toString()).map { it.name } }
            val tagRows by remember(context) { MediaTagStore.observe(context) }.collectAsState(emptyList())
            val catalog = remember(folders) {
                // Every folder expands into all its ancestor paths with a trailing slash, then
                // duplicates are removed and sorting is done case-insensitively; "DCIM/Camera"
                // gives "DCIM/" and "DCIM/Camera/".
                folders.flatMap { path -> path.trimEnd('/').split('/').let { parts -> (1..parts.size).map { parts.take(it).joinToString("/") + "/" } } }
                    .distinctBy { it.lowercase() }.sortedBy { it.lowercase() }
            }
            val treeRows = remember(catalog, expandedKeys) {
                // A path is listed only when each of its ancestors is expanded. Depth counts
                // slashes after trimming, so "DCIM/Camera/" has depth 1 and appears only while
                // folderPathKey("DCIM") is in expandedKeys; it has children when a longer catalog
                // path starts with it, ignoring case.
                catalog.filter { path ->
                    val parents = path.trimEnd('/').split('/').dropLast(1)
                    (1..parents.size).all { depth -> folderPathKey(parents.take(depth).joinToString("/")) in expandedKeys }
                }.map { path -> PickerTreeRow(path, path.trimEnd('/').count { it == '/' }, catalog.any { it.length > path.length && it.startsWith(path, ignoreCase = true) }) }
            }
            QuickCategorizeOverlay(
                count = 1, isVideo = isVideoPlayer, clearAfter = categorizeBusy.value,
                lastTarget = AlbumFolderStore.getLastTarget(context, mediaType),
                selectedTags = selectedTags, tagDraft = tagDraft, availableTags = MediaTagStore.uniqueNames(tagRows),
                showAllFolders = true, compactTree = true, catalogPaths = catalog, treeRows = treeRows,
                expandedKeys = expandedKeys, mediaItems = allItems,
                onExpandChange = { expandedKeys = it },
                onTagDraftChange = { tagDraft = it },
                onAddTag = { tag -> if (selectedTags.none { it.equals(tag, ignoreCase = true) }) selectedTags = selectedTags + tag; tagDraft = "" },
                onRemoveTag = { tag -> selectedTags = selectedTags.filterNot { it.equals(tag, ignoreCase = true) } },
                onConfirm = { target, tags -> categorize(current, target, tags) },
                onDismiss = { showFolderPicker.value = false },
            )
        }
        if (overview) {
            // Only the items from the current card onward are offered.
            PhotoOverviewGrid(
                items = queue.drop(index),
                statuses = organizeStatuses,
                isVideo = isVideoPlayer,
                onBatch = { selected, status ->
                    // Only what the quota lets through is saved; the rest stays in the queue.
                    val saved = saveResults(selected, status).mapTo(HashSet()) { it.uri.toString() }
                    queue = queue.take(index) + queue.drop(index).filter { it.uri.toString() !in saved }
                },
                onClose = { overview = false },
            )
        }
    }
}
