/*
 * Draws a dimmed full-screen sheet that lets the user move a batch of photos or videos into a
 * folder and attach tags. The sheet switches between a home page and a folder-browse page.
 * QuickCategorizeOverlay holds the local state: which page shows, pin-reordering mode, search
 * text, whether the tag editor is open, and the pinned-folder list loaded from AlbumFolderStore.
 * It passes values and callbacks down to QuickHomePage and QuickBrowsePage, which mostly lay out
 * what they are given. Every tap that picks a destination, from a pinned card, the last-target
 * row, a browse or search row, or the bottom button, goes through confirmTo, which checks the path
 * before calling onConfirm. Pin toggles and reorders go through toggleFrequent and moveFrequent,
 * and the internal helpers at the end compute nested counts, search matches and labels keyed by
 * folderPathKey.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.data.isAllowedMediaMovePath
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.normalizeFolderPath
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.FrequentFolderChange
import com.jalnetra.photo.data.moveFrequentFolderPaths
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.Ink
import com.jalnetra.photo.ui.theme.LocalAppAccent
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextOverflow
import com.jalnetra.photo.data.folderPathKey
import com.jalnetra.photo.ui.theme.ThemeChrome
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.automirrored.rounded.Label
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.History
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import com.jalnetra.photo.data.MediaTagStore
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.ui.draw.rotate
import androidx.compose.runtime.State

/**
 * Tint of the filled pin on rows whose folder is already pinned; rows that are not pinned get the
 * outlined pin in chrome.muted instead.
 */
private val FrequentPinGold = Color(0xFFF5C451)

/**
 * Hosts the quick-categorize sheet. The caller owns the selected tags, tag draft, suggestions,
 * tree rows, expanded keys and the clearAfter flag, and hears back through the callbacks. This
 * function owns the page switch, pin editing, search text and pinned list. Several inputs reach
 * children under other names: clearAfter acts as the busy flag and makes confirmTo return at once,
 * compactTree becomes the browse page's isLoaded, and showAllFolders decides whether the tag row
 * appears on the home page.
 */
@Composable
fun QuickCategorizeOverlay(
    count: Int,
    isVideo: Boolean,
    clearAfter: Boolean,
    lastTarget: String,
    selectedTags: List<String>,
    tagDraft: String,
    availableTags: List<String>,
    showAllFolders: Boolean,
    compactTree: Boolean,
    catalogPaths: List<String>,
    treeRows: List<PickerTreeRow>,
    expandedKeys: Set<String>,
    mediaItems: List<MediaItem>,
    onExpandChange: (Set<String>) -> Unit,
    onTagDraftChange: (String) -> Unit,
    onAddTag: (String) -> Unit,
    onRemoveTag: (String) -> Unit,
    onConfirm: (targetFolder: String?, tags: List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val context = LocalContext.current
    // type picks which pinned list is read from and written to AlbumFolderStore and which roots
    // isAllowedMediaMovePath accepts; noun is the count word in the home header and in the
    // move-target toast.
    val type = if (isVideo) MediaType.VIDEO else MediaType.PHOTO
    val noun = if (isVideo) "个视频" else "张照片"
    // visible is true while the browse page shows and false for the home page; it starts false, so
    // the sheet opens on the home page each time it enters composition.
    var visible by remember { mutableStateOf(false) }
    // Reorder mode for the pinned rows on the browse page, which then show up and down arrows;
    // back and the browse page's own back arrow both clear it.
    var frequentEditing by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    // The tag editor starts open when tags are already chosen. The LaunchedEffect below reopens it
    // whenever the selected tags become non-empty, and only the user's tap on the tag row closes
    // it.
    var tagsExpanded by remember { mutableStateOf(selectedTags.isNotEmpty()) }
    // Stored frequent folders are filtered to allowed move targets; the store is rewritten if any were dropped.
    val frequentFoldersState = remember {
        mutableStateOf(
            AlbumFolderStore.getFrequentFolders(context, type).let { stored ->
                stored.filter {
                    isAllowedMediaMovePath(it, type)
                }.also { known ->
                    if (known.size != stored.size) {
                        AlbumFolderStore.setFrequentFolders(context, known, type)
                    }
                }
            },
        )
    }
    // frequentFolders is the read side; writes go through frequentFoldersState, which is handed to
    // toggleFrequent and moveFrequent.
    val frequentFolders by frequentFoldersState
    // Rebuilt only when the mediaItems list changes; each folder's count includes the items in its
    // subfolders.
    val nestedCounts = remember(mediaItems) { nestedFolderCounts(mediaItems) }
    // Dark themes use a fixed translucent panel color instead of chrome.surface, and a darker
    // scrim behind it (0.52 against 0.38 alpha).
    val panelColor = if (chrome.isLight) chrome.surface else Color(0xF2242938)
    val overlayAlpha = if (chrome.isLight) 0.38f else 0.52f
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // Height cap for the home page: 80% of the screen height, e.g. an 800 dp screen gives 640 dp.
    val pagerHeightCap = screenHeight * 0.8f

    // Search runs over catalogPaths rather than treeRows, so it does not depend on which branches
    // are expanded or whether the tree has loaded. A blank query yields an empty list, and the
    // browse page then shows the tree.
    val filteredFolders = remember(catalogPaths, searchQuery) {
        searchFolderPaths(catalogPaths, searchQuery)
    }

    LaunchedEffect(selectedTags) {
        if (selectedTags.isNotEmpty()) tagsExpanded = true
    }

    // Back is handled here only while the browse page is up. The first press leaves reorder mode
    // if it is on, and the next returns to the home page. On the home page this handler is
    // disabled, so back goes to whatever handles it outside the overlay.
    BackHandler(enabled = visible) {
        when {
            frequentEditing -> frequentEditing = false
            else -> visible = false
        }
    }

    val sheetShape = RoundedCornerShape(28.dp)
    // Full-screen scrim: a tap outside the sheet calls onDismiss. The navigation-bar and IME
    // paddings shrink the area the sheet is centered in, so an open keyboard moves the sheet up
    // instead of covering the tag and search fields.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = overlayAlpha))
            .navigationBarsPadding()
            .imePadding()
            .noRippleClickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The empty noRippleClickable at the end of this chain gives the sheet its own tap
        // handler, so taps inside it are not passed to the scrim's dismiss.
        Column(
            Modifier
                .fillMaxWidth(0.9f)
                .then(
                    if (visible) {
                        // The browse page takes a fixed 80% of the available height, which keeps
                        // its size steady while the list loads or the search narrows it, and gives
                        // the weighted lazy list a bounded area.
                        Modifier.fillMaxHeight(0.8f)
                    } else {
                        // The home page wraps its content and grows no taller than pagerHeightCap;
                        // the 1f factor leaves the cap as is.
                        Modifier.heightIn(max = pagerHeightCap * 1f)
                    },
                )
                .shadow(14.dp, sheetShape, ambientColor = Color.Black.copy(0.08f), spotColor = Color.Black.copy(0.1f))
                .clip(sheetShape)
                .background(panelColor)
                .noRippleClickable { },
        ) {
            if (visible) {
                // Several browse-page parameters carry other meanings: isBusy carries reorder
                // mode, expandAll carries isVideo and only picks the count word, showHiddenFolders
                // carries clearAfter and turns off row selection, and selected carries the
                // expanded tree keys. A row tap confirms a move through confirmTo. The pin toggles
                // the folder through toggleFrequent, and the arrows pass -1 or +1 to moveFrequent.
                QuickBrowsePage(
                    query = searchQuery,
                    onQueryChange = { searchQuery = it },
                    pinnedFolders = frequentFolders,
                    isBusy = frequentEditing,
                    onPrimaryAction = { frequentEditing = !frequentEditing },
                    isLoaded = compactTree,
                    rows = treeRows,
                    allFolders = filteredFolders,
                    selected = expandedKeys,
                    counts = nestedCounts,
                    expandAll = isVideo,
                    showHiddenFolders = clearAfter,
                    onSelectionChange = onExpandChange,
                    onFolderPick = { path ->
                        toggleFrequent(type, context, frequentFoldersState, path)
                    },
                    onCountChange = { path, dir ->
                        moveFrequent(context, type, frequentFoldersState, path, dir)
                    },
                    onExpand = { target ->
                        confirmTo(clearAfter, type, context, isVideo, onConfirm, selectedTags, target)
                    },
                    onClose = {
                        frequentEditing = false
                        visible = false
                    },
                )
            } else {
                // The home page also gets values under other names: showFavorite is
                // showAllFolders, showSkip is tagsExpanded, actionSubtitle is the tag draft,
                // actionFolders the suggestions, and busy is clearAfter. onAction1 confirms to
                // lastTarget, and onAction2 opens the browse page. onTap calls confirmTo with a
                // null destination, so onConfirm gets no folder but still gets the selected tags.
                QuickHomePage(
                    count = count,
                    categoryName = noun,
                    folders = frequentFolders,
                    actionTitle = lastTarget,
                    counts = nestedCounts,
                    isVideo = isVideo,
                    showFavorite = showAllFolders,
                    showSkip = tagsExpanded,
                    actionNames = selectedTags,
                    actionSubtitle = tagDraft,
                    actionFolders = availableTags,
                    busy = clearAfter,
                    onOpenFolder = { tagsExpanded = !tagsExpanded },
                    onPickAction = onTagDraftChange,
                    onPickSkip = onAddTag,
                    onPickExtra = onRemoveTag,
                    onPickFolder = { tag ->
                        confirmTo(clearAfter, type, context, isVideo, onConfirm, selectedTags, tag)
                    },
                    onAction1 = {
                        confirmTo(clearAfter, type, context, isVideo, onConfirm, selectedTags, lastTarget)
                    },
                    onAction2 = { visible = true },
                    onTap = {
                        confirmTo(clearAfter, type, context, isVideo, onConfirm, selectedTags, null)
                    },
                    onClose = onDismiss,
                )
            }
        }
    }
}

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagB(state: MutableState<Boolean>) = state.value

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>) = state.value

private fun readFlagC(state: MutableState<Boolean>) = state.value

private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * readPaths and writePaths are the accessors moveFrequent and toggleFrequent use on the
 * pinned-folder state.
 */
private fun readPaths(state: MutableState<List<String>>) = state.value

private fun writePaths(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

/**
 * Single gate for every destination choice. While noOp, the overlay's clearAfter, is true it
 * returns without doing anything. A non-blank path outside the allowed roots shows a long toast
 * naming DCIM and Pictures, plus Movies when includeMoviesFolder is true, and does not reach
 * onConfirm. Otherwise onConfirm gets the normalized folder or null, plus currentPath, which every
 * call site fills with the selected tag list. Text still sitting in the tag field is not included.
 */
private fun confirmTo(
    noOp: Boolean,
    mediaType: MediaType,
    context: android.content.Context,
    includeMoviesFolder: Boolean,
    onConfirm: (String?, List<String>) -> Unit,
    currentPath: List<String>,
    destinationPath: String?
) {
    if (noOp) return
    // The root check runs on the raw path, before normalizeFolderPath; a null or blank path skips
    // it.
    if (!destinationPath.isNullOrBlank() && !isAllowedMediaMovePath(destinationPath, mediaType)) {
        android.widget.Toast.makeText(
            context,
            "此目录不支持移入，请选择 DCIM、Pictures${if (includeMoviesFolder) "、Movies" else ""} 下的文件夹",
            android.widget.Toast.LENGTH_LONG
        ).show()
        return
    }
    // A blank or missing destination is passed on as null
    val normalized = destinationPath?.let { normalizeFolderPath(it) }?.takeIf { it.isNotBlank() }
    onConfirm(normalized, currentPath)
}

/**
 * Pins or unpins a folder for this media type; a path outside the allowed roots is ignored without
 * a message. AlbumFolderStore decides the outcome. Updated carries the whole new list, which
 * replaces the remembered state so pins and the pinned count redraw on both pages. LimitReached
 * leaves the state alone and shows a short toast about the 8-folder limit.
 */
private fun toggleFrequent(
    mediaType: MediaType,
    context: android.content.Context,
    currentPath: MutableState<List<String>>,
    destinationPath: String
) {
    if (!isAllowedMediaMovePath(destinationPath, mediaType)) return
    when (val change = AlbumFolderStore.toggleFrequentFolder(context, destinationPath, mediaType)) {
        is FrequentFolderChange.Updated -> writePaths(currentPath, change.paths)
        FrequentFolderChange.LimitReached ->
            android.widget.Toast.makeText(
                context,
                "常用归纳最多可固定 8 个文件夹",
                android.widget.Toast.LENGTH_SHORT
            ).show()
    }
}

/**
 * Reorders a pinned folder. toIndex receives -1 or +1 from the browse rows' up and down arrows and
 * is passed unchanged to moveFrequentFolderPaths with the current list. The result is written to
 * the state first, so the list redraws, and then saved to AlbumFolderStore for mediaType.
 */
private fun moveFrequent(
    context: android.content.Context,
    mediaType: MediaType,
    currentPath: MutableState<List<String>>,
    destinationPath: String,
    toIndex: Int
) {
    val updated = moveFrequentFolderPaths(readPaths(currentPath), destinationPath, toIndex)
    writePaths(currentPath, updated)
    AlbumFolderStore.setFrequentFolders(context, updated, mediaType)
}

/**
 * Height of the home page's bottom confirm button.
 */
private val ROW_H = 48.dp

/**
 * Corner radius of the hint card the home page shows when nothing is pinned.
 */
private val CARD_ROUND = 12.dp

/** 常用归纳选文件夹与 行动·选择 归纳。 */
@Composable
private fun QuickHomePage(
    count: Int,
    categoryName: String,
    folders: List<String>,
    actionTitle: String,
    counts: Map<String, Int>,
    isVideo: Boolean,
    showFavorite: Boolean,
    showSkip: Boolean,
    actionNames: List<String>,
    actionSubtitle: String,
    actionFolders: List<String>,
    busy: Boolean,
    onOpenFolder: () -> Unit,
    onPickAction: (String) -> Unit,
    onPickSkip: (String) -> Unit,
    onPickExtra: (String) -> Unit,
    onPickFolder: (String) -> Unit,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onTap: () -> Unit,
    onClose: () -> Unit,
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // Emphasized header whose back arrow calls onClose, the overlay's onDismiss; with count 3
        // and the photo noun the subtitle reads "3 张照片，可移动、可标记".
        QuickPanelHeader("归纳", "$count $categoryName，可移动、可标记", onClose, true)

        // weight(1f, fill = false) lets this area take only the height its content needs. When the
        // content is taller than the capped sheet, it gets just what is left after the header and
        // the button, and the rest scrolls.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = SHEET_PADDING)) {
            // ① 常用归纳
            FrequentSectionHeader(folders.size, !busy, onAction2)
            if (folders.isEmpty()) {
                // 空引导：说明现状并提示下一步操作。
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(CARD_ROUND))
                        .background(if (chrome.isLight) Color(0xFFF8F9FC) else chrome.surfaceAlt)
                        .border(1.dp, if (chrome.isLight) Color(0xFFEEF0F4) else chrome.surfaceBorder.copy(alpha = 0.4f), RoundedCornerShape(CARD_ROUND))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("还没有常用归纳文件夹", color = chrome.onBackground, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(2.dp))
                    Text("点击文件夹右侧图钉，固定到常用归纳", color = chrome.muted, fontSize = 12.sp, lineHeight = 17.sp)
                }
            } else {
                // Cards are disabled while busy; a tap confirms a move into that pinned folder
                // through confirmTo.
                FrequentFolderGrid(folders = folders, counts = counts, isVideo = isVideo, enabled = !busy, onPick = onPickFolder)
            }

            Spacer(Modifier.height(SHEET_PADDING))

            // ② 行动·选择 归纳
            ActionGroupCard(
                actionTitle,
                showFavorite,
                showSkip,
                actionNames,
                actionSubtitle,
                actionFolders,
                !busy,
                onAction1,
                onAction2,
                onOpenFolder,
                onPickAction,
                onPickSkip,
                onPickExtra,
            )
        }

        // 主按钮固定底部：独立于滚动容器，始终可见。
        // 处理中禁用点击，按钮显示「正在处理…」。
        Box(
            Modifier.fillMaxWidth()
                .padding(horizontal = SHEET_PADDING)
                .padding(top = 14.dp, bottom = SHEET_PADDING)
                .height(ROW_H)
                .clip(RoundedCornerShape(16.dp))
                .background(if (busy) chrome.surfaceAlt else accent)
                .noRippleClickable { if (!busy) onTap() },
            contentAlignment = Alignment.Center,
        ) {
            // The label and its colors follow busy; when idle it is white on the accent in light
            // themes and Ink in dark ones.
            Text(
                if (busy) "正在处理…" else "完成归纳",
                color = if (busy) chrome.muted else if (chrome.isLight) Color.White else Ink,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }
}

// Section header of the pinned folders: count against the limit and the way to all folders.
@Composable
private fun FrequentSectionHeader(count: Int, enabled: Boolean, onManage: () -> Unit) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    Row(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Shows the pinned count against a literal limit, e.g. 3 pins gives "常用归纳（3/8）". The same
        // 8 is also written into toggleFrequent's toast and the browse page footer.
        Text("常用归纳（$count/8）", Modifier.weight(1f), color = chrome.onBackground, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // This link is one of the home page's two ways into the browse page, next to the 全部文件夹 row
        // in the action card; when disabled the tap does nothing.
        Text("全部文件夹", Modifier.noRippleClickable { if (enabled) onManage() }, color = accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Pinned folders two to a row; a tap moves into that folder.
@Composable
private fun FrequentFolderGrid(folders: List<String>, counts: Map<String, Int>, isVideo: Boolean, enabled: Boolean, onPick: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(2) pairs the pins row by row, e.g. 5 pins give rows of 2, 2 and 1.
        folders.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                pair.forEach { path ->
                    FrequentFolderCard(folderDisplayName(path), folderMediaCountLabel(path, counts, isVideo), enabled, Modifier.weight(1f)) { onPick(path) }
                }
                // A lone last card gets an equal-weight spacer beside it, so it keeps half the
                // width instead of filling the row.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Horizontal inset of the home page content and its button, the button's bottom margin and the gap
 * between the two home sections; a top-level val may be declared after the code that uses it.
 */
private val SHEET_PADDING = 16.dp

// Browse page of the quick-categorize panel: a header, a search field, and either a loading
// indicator or a lazy list of folders, followed by a note about the pinned-folder limit.
@Composable
private fun QuickBrowsePage(
    query: String,
    onQueryChange: (String) -> Unit,
    pinnedFolders: List<String>,
    isBusy: Boolean,
    onPrimaryAction: () -> Unit,
    isLoaded: Boolean,
    rows: List<PickerTreeRow>,
    allFolders: List<String>,
    selected: Set<String>,
    counts: Map<String, Int>,
    expandAll: Boolean,
    showHiddenFolders: Boolean,
    onSelectionChange: (Set<String>) -> Unit,
    onFolderPick: (String) -> Unit,
    onCountChange: (String, Int) -> Unit,
    onExpand: (String) -> Unit,
    onClose: () -> Unit,
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    // Whitespace-only input counts as no query, which matches searchFolderPaths, since it trims
    // the same way.
    val hasQuery = query.trim().isNotEmpty()

    Column(Modifier.fillMaxSize()) {
        QuickPanelHeader("选择文件夹", null, onClose)
        QuickSearchField(query, onQueryChange)

        // The spinner shows only while the tree is not loaded and nothing is typed. A typed query
        // skips it, because search results come from catalogPaths rather than from the tree rows.
        if (!isLoaded && !hasQuery) {
            Box(
                Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = accent,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(text = "正在读取目录…", color = chrome.muted, fontSize = 12.sp)
                }
            }
        } else {
            // The list takes the leftover height, so the limit note below stays at the bottom of
            // the sheet.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // quickBrowseItems forwards by position to quickBrowsePageLazyContent, whose names
                // differ: isBusy becomes showCounts (reorder mode), accent becomes selectedId,
                // expandAll becomes multiSelect, showHiddenFolders becomes showAll, onExpand
                // becomes onFolderClick, onFolderPick becomes onFolderLongClick, onCountChange
                // becomes onRowTap, and selected becomes expanded.
                quickBrowseItems(
                    hasQuery = hasQuery,
                    pinnedFolders = pinnedFolders,
                    allFolders = allFolders,
                    rows = rows,
                    chrome = chrome,
                    isBusy = isBusy,
                    onPrimaryAction = onPrimaryAction,
                    accent = accent,
                    counts = counts,
                    expandAll = expandAll,
                    showHiddenFolders = showHiddenFolders,
                    onExpand = onExpand,
                    onFolderPick = onFolderPick,
                    onCountChange = onCountChange,
                    selected = selected,
                    onSelectionChange = onSelectionChange,
                    scope = this,
                )
            }
        }

        Text(
            text = "常用归纳最多可固定 8 个文件夹",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = chrome.muted.copy(alpha = 0.85f),
            fontSize = 11.sp,
        )
    }
}

/**
 * Lazy list content for [QuickBrowsePage].
 */
private fun quickBrowsePageLazyContent(
    searching: Boolean,
    frequent: List<String>,
    searchResults: List<String>,
    treeRows: List<PickerTreeRow>,
    chrome: ThemeChrome,
    showCounts: Boolean,
    onFrequentAction: () -> Unit,
    selectedId: Color,
    counts: Map<String, Int>,
    multiSelect: Boolean,
    showAll: Boolean,
    onFolderClick: (String) -> Unit,
    onFolderLongClick: (String) -> Unit,
    onRowTap: (String, Int) -> Unit,
    expanded: Set<String>,
    onExpandToggle: (Set<String>) -> Unit,
    lazyColumn: LazyListScope,
) {
    // Without a query the list is the pinned header, then pinned rows or a hint, then the
    // all-folders header, then tree rows or an empty note. With a query it holds only search
    // results or a no-match note.
    if (!searching) {
        lazyColumn.item(key = "frequent-header") {
            quickBrowseFrequentHeader(
                frequent = frequent,
                chrome = chrome,
                showCounts = showCounts,
                onFrequentAction = onFrequentAction,
                selectedId = selectedId,
            )
        }
        if (frequent.isEmpty()) {
            lazyColumn.item(key = "frequent-empty") {
                quickBrowseFrequentEmpty(chrome = chrome)
            }
        } else {
            // Pinned rows carry a freq- prefix and search rows a search- prefix, so a folder that
            // is pinned and also in the tree gets a key distinct from its bare folderPathKey tree
            // row. LazyColumn requires unique keys, so no list here may hold two paths with the
            // same folderPathKey.
            lazyColumn.items(
                items = frequent,
                key = { "freq-${folderPathKey(it)}" },
            ) { path ->
                quickBrowseFrequentItem(
                    path = path,
                    counts = counts,
                    multiSelect = multiSelect,
                    frequent = frequent,
                    showAll = showAll,
                    showCounts = showCounts,
                    onFolderClick = onFolderClick,
                    onFolderLongClick = onFolderLongClick,
                    onRowTap = onRowTap,
                )
            }
        }

        // The all-folders header sits inside the no-query branch, so neither it nor the pinned
        // section appears next to search results.
        lazyColumn.item(key = "all-header") {
            quickBrowseAllHeader(chrome = chrome)
        }
    }

    if (searching) {
        if (searchResults.isEmpty()) {
            lazyColumn.item(key = "search-empty") {
                quickBrowseSearchEmpty(chrome = chrome)
            }
        } else {
            lazyColumn.items(
                items = searchResults,
                key = { "search-${folderPathKey(it)}" },
            ) { path ->
                quickBrowseSearchItem(
                    path = path,
                    counts = counts,
                    multiSelect = multiSelect,
                    frequent = frequent,
                    showAll = showAll,
                    onFolderClick = onFolderClick,
                    onFolderLongClick = onFolderLongClick,
                )
            }
        }
    } else {
        // This branch runs only after the tree has loaded, since the unloaded, unsearched case
        // shows the spinner instead, so an empty list here means there are no folders.
        if (treeRows.isEmpty()) {
            lazyColumn.item(key = "tree-empty") {
                quickBrowseTreeEmpty(chrome = chrome)
            }
        } else {
            // Tree rows are keyed by the bare folderPathKey, so a row's item state stays with its
            // folder when expanding a branch inserts or removes rows above it.
            lazyColumn.items(
                items = treeRows,
                key = { folderPathKey(it.path) },
            ) { row ->
                quickBrowseTreeItem(
                    row = row,
                    counts = counts,
                    multiSelect = multiSelect,
                    expanded = expanded,
                    frequent = frequent,
                    showAll = showAll,
                    onFolderClick = onFolderClick,
                    onExpandToggle = onExpandToggle,
                    onFolderLongClick = onFolderLongClick,
                )
            }
        }
    }
}

// QuickBrowsePage's list: the same arguments, in the same order, as quickBrowsePageLazyContent.
private fun quickBrowseItems(
    hasQuery: Boolean,
    pinnedFolders: List<String>,
    allFolders: List<String>,
    rows: List<PickerTreeRow>,
    chrome: ThemeChrome,
    isBusy: Boolean,
    onPrimaryAction: () -> Unit,
    accent: Color,
    counts: Map<String, Int>,
    expandAll: Boolean,
    showHiddenFolders: Boolean,
    onExpand: (String) -> Unit,
    onFolderPick: (String) -> Unit,
    onCountChange: (String, Int) -> Unit,
    selected: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
    scope: LazyListScope,
) = quickBrowsePageLazyContent(
    hasQuery, pinnedFolders, allFolders, rows, chrome, isBusy, onPrimaryAction, accent, counts, expandAll,
    showHiddenFolders, onExpand, onFolderPick, onCountChange, selected, onSelectionChange, scope,
)

// ─── List items ──────────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.quickBrowseFrequentHeader(frequent: List<String>, chrome: ThemeChrome, showCounts: Boolean, onFrequentAction: () -> Unit, selectedId: Color) =
    QuickBrowsePageFolderHeader(frequent, chrome, showCounts, onFrequentAction, selectedId)

/**
 * These four wrappers each build an item object from the chrome and draw its Content in the
 * current LazyItemScope.
 */
@Composable
private fun LazyItemScope.quickBrowseFrequentEmpty(chrome: ThemeChrome) = with(PinHintItem(chrome)) { Content() }

@Composable
private fun LazyItemScope.quickBrowseAllHeader(chrome: ThemeChrome) = with(AllFoldersTitleItem(chrome)) { Content() }

@Composable
private fun LazyItemScope.quickBrowseSearchEmpty(chrome: ThemeChrome) = with(NoMatchItem(chrome)) { Content() }

@Composable
private fun LazyItemScope.quickBrowseTreeEmpty(chrome: ThemeChrome) = with(NoFoldersItem(chrome)) { Content() }

// One pinned folder: remove toggle while managing, and moves up or down.
@Composable
private fun quickBrowseFrequentItem(
    path: String, counts: Map<String, Int>, multiSelect: Boolean, frequent: List<String>, showAll: Boolean, showCounts: Boolean,
    onFolderClick: (String) -> Unit, onFolderLongClick: (String) -> Unit, onRowTap: (String, Int) -> Unit,
) {
    // The first entry cannot move up and the last cannot move down.
    BrowseFolderRow(
        name = folderDisplayName(path),
        photoCount = folderMediaCountLabel(path, counts, multiSelect),
        hasSubFolders = false,
        isExpanded = false,
        isFrequent = true,
        isEditMode = showCounts,
        isSelectable = !showAll,
        canMoveUp = frequent.firstOrNull()?.let { !sameFolderPath(it, path) } ?: true,
        canMoveDown = frequent.lastOrNull()?.let { !sameFolderPath(it, path) } ?: true,
        onSelect = { onFolderClick(path) },
        onToggleExpand = {},
        onTogglePin = { onFolderLongClick(path) },
        onMoveUp = { onRowTap(path, -1) },
        onMoveDown = { onRowTap(path, 1) },
    )
}

// One search result: a flat row with no children and no indent.
@Composable
private fun quickBrowseSearchItem(
    path: String, counts: Map<String, Int>, multiSelect: Boolean, frequent: List<String>, showAll: Boolean,
    onFolderClick: (String) -> Unit, onFolderLongClick: (String) -> Unit,
) {
    // Search results are flat rows: no expand arrow, no indent and no reorder arrows. The pin is
    // filled when any pinned path matches by folderPathKey.
    BrowseFolderRow(
        name = folderDisplayName(path),
        photoCount = folderMediaCountLabel(path, counts, multiSelect),
        hasSubFolders = false,
        isExpanded = false,
        isFrequent = frequent.any { sameFolderPath(it, path) },
        isEditMode = false,
        isSelectable = !showAll,
        onSelect = { onFolderClick(path) },
        onToggleExpand = {},
        onTogglePin = { onFolderLongClick(path) },
    )
}

// One folder tree row; expansion is looked up by folderPathKey.
@Composable
private fun quickBrowseTreeItem(
    row: PickerTreeRow, counts: Map<String, Int>, multiSelect: Boolean, expanded: Set<String>, frequent: List<String>, showAll: Boolean,
    onFolderClick: (String) -> Unit, onExpandToggle: (Set<String>) -> Unit, onFolderLongClick: (String) -> Unit,
) {
    // isExpanded looks up the row's folderPathKey in the expanded set; pickerTreeRowExpandToggle
    // receives the row, that set and onExpandToggle, and its result becomes the arrow's handler.
    // depth sets the indent in BrowseFolderRow.
    BrowseFolderRow(
        name = row.name,
        photoCount = folderMediaCountLabel(row.path, counts, multiSelect),
        hasSubFolders = row.hasChildren,
        isExpanded = folderPathKey(row.path) in expanded,
        isFrequent = frequent.any { sameFolderPath(it, row.path) },
        isEditMode = false,
        isSelectable = !showAll,
        depth = row.depth,
        onSelect = { onFolderClick(row.path) },
        onToggleExpand = pickerTreeRowExpandToggle(row, expanded, onExpandToggle),
        onTogglePin = { onFolderLongClick(row.path) },
    )
}

// ─── Header row ──────────────────────────────────────────────────────────────

@Composable
private fun QuickPanelHeader(
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    emphasized: Boolean = false,
) {
    val chrome = LocalThemeChrome.current
    // emphasized, used by the home page, enlarges the title to 20 sp and drops the bottom padding;
    // the browse page gets 17 sp with 8 dp below.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(top = 12.dp, bottom = if (emphasized) 0.dp else 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back button
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .noRippleClickable(onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, null, modifier = Modifier.size(18.dp), tint = chrome.onBackground)
        }
        Spacer(Modifier.width(6.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f),
        ) {
            Text(
                title,
                color = chrome.onBackground,
                fontSize = if (emphasized) 20.sp else 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null or blank subtitle leaves out both spacer and text, so the title alone is
            // centered against the back button.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(
                    subtitle,
                    color = chrome.muted.copy(alpha = 0.78f),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Pinned-folder card. The interaction source is shared with clickable so collectIsPressedAsState
 * can tint the card while it is held; with indication null that tint is the only press feedback.
 * name arrives already shortened, and folderDisplayName returns a name without slashes unchanged.
 * A disabled card ignores taps.
 */
@Composable
private fun FrequentFolderCard(
    name: String,
    countText: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val chrome = LocalThemeChrome.current
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val containerColor = when {
        chrome.isLight && pressed -> Color(0xFFF4F5F8)
        chrome.isLight -> Color(0xFFFAFBFD)
        pressed -> chrome.surfaceAlt
        else -> Color.Transparent
    }
    val borderColor = if (chrome.isLight) {
        Color(0xFFF0F1F4)
    } else {
        chrome.surfaceBorder.copy(alpha = 0.28f)
    }
    val shape = RoundedCornerShape(11.dp)
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(shape)
            .background(containerColor)
            .border(1.dp, borderColor, shape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .padding(horizontal = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = folderDisplayName(name),
            modifier = Modifier.weight(1f),
            color = chrome.onBackground,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = countText,
            modifier = Modifier.widthIn(min = 28.dp),
            color = chrome.muted.copy(alpha = 0.78f),
            fontSize = 12.sp,
            maxLines = 1,
            textAlign = TextAlign.End
        )
    }
}

/**
 * Card of action rows with an optional inline tag editor. 上次 appears only for a non-blank
 * lastFolder, 全部文件夹 is always present, and the tag row appears only when showTags is true. While
 * the editor is collapsed, the tag row's subtitle joins the chosen tags, e.g. 旅行 and 家庭 give
 * "旅行、家庭"; no tags gives no subtitle. onRemoveTag and onToggleSuggestion go to the editor's onAdd
 * and onRemove, which the overlay fills with onAddTag and onRemoveTag.
 */
@Composable
private fun ActionGroupCard(
    lastFolder: String,
    showTags: Boolean,
    tagsExpanded: Boolean,
    tags: List<String>,
    newTagText: String,
    baseSuggestions: List<String>,
    enabled: Boolean,
    onLastFolder: () -> Unit,
    onMoveToAll: () -> Unit,
    onTagsClick: () -> Unit,
    onNewTagChange: (String) -> Unit,
    onRemoveTag: (String) -> Unit,
    onToggleSuggestion: (String) -> Unit
) {
    val chrome = LocalThemeChrome.current
    val shape = RoundedCornerShape(14.dp)
    val containerColor = if (chrome.isLight) {
        Color.White
    } else {
        chrome.surfaceAlt.copy(alpha = 0.4f)
    }
    val borderColor = if (chrome.isLight) {
        Color(0xFFF0F1F4)
    } else {
        chrome.surfaceBorder.copy(alpha = 0.28f)
    }

    val rows = buildList {
        if (lastFolder.isNotBlank()) {
            add(
                ActionGroupRowData(
                    icon = Icons.Rounded.History,
                    title = "上次：${folderDisplayName(lastFolder)}",
                    subtitle = null,
                    onClick = onLastFolder
                )
            )
        }
        add(
            ActionGroupRowData(
                icon = Icons.Rounded.Folder,
                title = "全部文件夹",
                subtitle = null,
                onClick = onMoveToAll
            )
        )
        if (showTags) {
            add(
                ActionGroupRowData(
                    icon = Icons.AutoMirrored.Rounded.Label,
                    title = "添加标签（可选）",
                    subtitle = if (!tagsExpanded) tags.takeIf { it.isNotEmpty() }?.joinToString("、") else null,
                    onClick = onTagsClick,
                    expanded = tagsExpanded
                )
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(containerColor)
            .border(1.dp, borderColor, shape)
    ) {
        rows.forEachIndexed { index, row ->
            ActionGroupRow(row, enabled)
            // Dividers go only between rows. The 48 dp start inset equals the row's 12 dp padding
            // plus the 26 dp icon and 10 dp gap, so each line starts under the title text.
            if (index < rows.lastIndex) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 48.dp)
                        .height(0.5.dp)
                        .background(if (chrome.isLight) Color(0xFFF3F4F7) else borderColor)
                )
            }
        }
        if (showTags && tagsExpanded) {
            InlineTagEditor(
                newTagText,
                tags,
                baseSuggestions,
                enabled,
                onNewTagChange,
                onRemoveTag,
                onToggleSuggestion
            )
        }
    }
}

// Tappable action row: accent icon, title, optional subtitle and a trailing arrow.
@Composable
private fun ActionGroupRow(data: ActionGroupRowData, interactive: Boolean) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    // The whole 48 dp row is the tap target; when interactive is false a tap does nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .noRippleClickable { if (interactive) data.onClick() }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左侧圆点图标
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.07f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = data.icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = accent,
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = data.title,
                color = chrome.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (!data.subtitle.isNullOrBlank()) {
                Text(
                    text = data.subtitle,
                    color = chrome.muted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // 展开/收起标记
        Icon(
            imageVector = if (data.expanded == true) Icons.Rounded.KeyboardArrowUp
            else Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = chrome.muted,
        )
    }
}

// Inline tag editor: a text field with an add action,
// followed by a wrapping row of tag chips that can be toggled.
@Composable
private fun InlineTagEditor(
    text: String,
    selected: List<String>,
    suggestions: List<String>,
    enabled: Boolean,
    onTextChange: (String) -> Unit,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    // Adding needs enabled input and a draft that MediaTagStore.normalize turns into a non-null
    // value. onAdd still receives the raw text, both from the Done key and from the 添加 label.
    val canAdd = enabled && MediaTagStore.normalize(text) != null
    // 已选标签置前，建议标签去重后追加到后面
    val chips = remember(selected, suggestions) {
        (selected + suggestions).distinctBy { it.lowercase() }
    }
    val fieldShape = RoundedCornerShape(11.dp)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = 12.dp)
    ) {
        // ── 标签输入行 ───────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .clip(fieldShape)
                .background(if (chrome.isLight) Color(0xFFFAFBFD) else chrome.surfaceAlt.copy(alpha = 0.35f))
                .border(
                    1.dp,
                    if (chrome.isLight) Color(0xFFF0F1F4) else chrome.surfaceBorder.copy(alpha = 0.28f),
                    fieldShape
                )
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.Label,
                contentDescription = null,
                tint = chrome.muted,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(8.dp))
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                if (text.isEmpty()) {
                    Text("输入标签名称", color = chrome.muted.copy(alpha = 0.7f), fontSize = 13.sp)
                }
                // Edits are cut to MediaTagStore.MAX_LENGTH characters and dropped while disabled.
                // The change and keyboard-action lambdas are remembered with their inputs as keys,
                // so Done acts on the current text and canAdd.
                BasicTextField(
                    value = text,
                    onValueChange = remember(enabled, onTextChange) { { value -> if (enabled) onTextChange(value.take(MediaTagStore.MAX_LENGTH)) } },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = TextStyle(color = chrome.onBackground, fontSize = 13.sp),
                    cursorBrush = SolidColor(accent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = remember(text, canAdd, onAdd) { KeyboardActions(onDone = { if (canAdd) onAdd(text) }) },
                    enabled = enabled
                )
            }
            // With canAdd false the label is muted and a tap does nothing.
            Text(
                "添加",
                color = if (canAdd) accent else chrome.muted.copy(alpha = 0.45f),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .noRippleClickable { if (canAdd) onAdd(text) }
                    .padding(start = 8.dp)
            )
        }

        // ── 标签列表（已选 + 建议）──────────────────────────────
        if (chips.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // Chips list the selected tags first, then suggestions. Entries that differ only in
            // case are dropped, keeping the first, so selected ["Trip"] with suggestions ["trip",
            // "Food"] shows Trip and Food, with Trip marked.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                chips.forEach { chip ->
                    val isSelected = selected.any { it.equals(chip, ignoreCase = true) }
                    // Selection is matched ignoring case, so a marked chip goes to onRemove with
                    // the spelling shown on the chip, and any other chip goes to onAdd.
                    InlineTagChip(
                        text = chip,
                        selected = isSelected,
                        clickable = enabled,
                        onClick = remember(chip, isSelected, onAdd, onRemove) { { if (isSelected) onRemove(chip) else onAdd(chip) } }
                    )
                }
            }
        }
    }
}

/**
 * Tag chip whose fill, border and text switch to the accent when selected; taps are ignored when
 * clickable is false. The selected fill is a bit stronger in dark themes (0.16 against 0.10
 * alpha).
 */
@Composable
private fun InlineTagChip(
    text: String,
    selected: Boolean,
    clickable: Boolean,
    onClick: () -> Unit
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    val shape = RoundedCornerShape(10.dp)
    val bg = when {
        selected && chrome.isLight -> accent.copy(alpha = 0.10f)
        selected -> accent.copy(alpha = 0.16f)
        chrome.isLight -> Color.White
        else -> chrome.surfaceAlt.copy(alpha = 0.35f)
    }
    val border = when {
        selected -> accent.copy(alpha = 0.55f)
        chrome.isLight -> Color(0xFFF0F1F4)
        else -> chrome.surfaceBorder.copy(alpha = 0.28f)
    }
    Box(
        modifier = Modifier
            .height(32.dp)
            .clip(shape)
            .background(bg)
            .border(1.dp, border, shape)
            .noRippleClickable { if (clickable) onClick() }
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (selected) accent else chrome.onBackground,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Single-line search box; each edit goes straight to onQueryChange, with no trimming or length
 * limit here.
 */
@Composable
private fun QuickSearchField(
    query: String,
    onQueryChange: (String) -> Unit
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    val shape = RoundedCornerShape(16.dp)
    val boxMod = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp)
        .padding(bottom = 8.dp)
        .height(42.dp)
        .clip(shape)
        .background(if (chrome.isLight) Color(0xFFF4F6F8) else chrome.surfaceAlt)
        .border(1.dp, chrome.surfaceBorder.copy(alpha = 0.7f), shape)
        .padding(horizontal = 12.dp)
    Row(boxMod, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = chrome.muted
        )
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // Placeholder shown while the query is empty
            if (query.isEmpty()) {
                Text("搜索文件夹", color = chrome.muted.copy(alpha = 0.75f), fontSize = 13.sp)
            }
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = androidx.compose.ui.text.TextStyle(
                    color = chrome.onBackground,
                    fontSize = 13.sp
                ),
                singleLine = true,
                cursorBrush = SolidColor(accent)
            )
        }
    }
}

// Draws one browsable folder row, with its icons and actions.
@Composable
private fun BrowseFolderRow(
    name: String,
    photoCount: String,
    hasSubFolders: Boolean,
    isExpanded: Boolean,
    isFrequent: Boolean,
    isEditMode: Boolean,
    isSelectable: Boolean,
    depth: Int = 0,
    canMoveUp: Boolean = false,
    canMoveDown: Boolean = false,
    onSelect: () -> Unit,
    onToggleExpand: () -> Unit,
    onTogglePin: () -> Unit,
    onMoveUp: () -> Unit = {},
    onMoveDown: () -> Unit = {},
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    // Start padding comes before height, clip and background, so deeper rows are indented outside
    // their card, e.g. depth 2 gives 28 dp. Only the inner icon, name and count area selects the
    // folder. The arrows and pin after it have their own handlers, so tapping them does not
    // select.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (depth * 14).dp)
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                // 浅色下不铺实心卡片底。
                if (chrome.isLight) Color.Transparent
                else chrome.surfaceAlt.copy(alpha = 0.35f)
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 图标 + 文字一起点击，仅在可选时触发。
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .noRippleClickable { if (isSelectable) onSelect() }
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Rounded.Folder, null,
                modifier = Modifier.size(20.dp),
                tint = accent,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                name,
                modifier = Modifier.weight(1f),
                color = chrome.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(8.dp))
            // The count has no width limit; the name's weight(1f) gives up space first, so the
            // name is ellipsized while the count stays whole.
            Text(
                photoCount,
                color = chrome.muted,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }

        // 右侧操作图标：点 ▶ 展开下一层，点 📌 固定到"常用归纳"。
        // 编辑模式下显示上移 / 下移图标，箭头为 ^ / v 语义。
        if (isEditMode) {
            // 上移
            val upTint = if (canMoveUp) chrome.onBackground
                         else chrome.muted.copy(alpha = 0.35f)
            // Disabled arrows are dimmed to 35% alpha and their taps do nothing. Size 28 with 4 dp
            // inner padding gives a 20 dp glyph inside a 28 dp tap area.
            Icon(
                Icons.Rounded.KeyboardArrowUp,
                contentDescription = "上移",
                modifier = Modifier
                    .size(28.dp)
                    .noRippleClickable { if (canMoveUp) onMoveUp() }
                    .padding(4.dp),
                tint = upTint,
            )
            // 下移
            val downTint = if (canMoveDown) chrome.onBackground
                           else chrome.muted.copy(alpha = 0.35f)
            Icon(
                Icons.Rounded.KeyboardArrowDown,
                contentDescription = "下移",
                modifier = Modifier
                    .size(28.dp)
                    .noRippleClickable { if (canMoveDown) onMoveDown() }
                    .padding(4.dp),
                tint = downTint,
            )
        }
        // Only rows with subfolders get the expand arrow; pinned and search rows pass false, so
        // only tree rows can show it.
        if (hasSubFolders) {
            val expandIcon = if (isExpanded) Icons.Rounded.KeyboardArrowDown
                             else Icons.AutoMirrored.Rounded.KeyboardArrowRight
            val expandDesc = if (isExpanded) "收起" else "展开"
            Icon(
                expandIcon, expandDesc,
                modifier = Modifier
                    .size(28.dp)
                    .noRippleClickable(onToggleExpand)
                    .padding(4.dp),
                tint = chrome.muted,
            )
        }
        // 图钉按钮 30dp，内边距 5dp，倾斜 45°。
        val pinIcon = if (isFrequent) Icons.Rounded.PushPin else Icons.Outlined.PushPin
        val pinDesc = if (isFrequent) "取消固定：$name" else "固定到常用归纳：$name"
        val pinTint: Color = if (isFrequent) FrequentPinGold else chrome.muted
        // The click comes before the padding and the rotation, so the whole 30 dp box toggles the
        // pin while only the drawn glyph is turned.
        Icon(
            pinIcon, pinDesc,
            modifier = Modifier
                .size(30.dp)
                .noRippleClickable(onTogglePin)
                .padding(5.dp)
                .rotate(45f),
            tint = pinTint,
        )
    }
}

// Accessors for the overlay's remembered state holders.
private fun setQuickCategorizeSearch(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQuickCategorizeList(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun frequentFolderCardEnabled(state: State<Boolean>): Boolean {
    return state.value
}

// Media count per folder, each item also counted in every folder above it; keyed by folderPathKey.
internal fun nestedFolderCounts(items: List<MediaItem>): Map<String, Int> {
    val counts = HashMap<String, Int>()
    // Backslashes count as separators and empty segments are dropped, so leading, trailing or
    // doubled slashes change nothing, and an empty relativePath adds to no folder.
    items.forEach { item ->
        val segments = item.relativePath.replace('\\', '/').split('/').filter { it.isNotBlank() }
        // For example, two items in DCIM/Camera/ and one in DCIM/Screenshots give DCIM 3,
        // DCIM/Camera 2 and DCIM/Screenshots 1, each under its folderPathKey.
        for (depth in 1..segments.size) counts.merge(folderPathKey(segments.take(depth).joinToString("/")), 1, Int::plus)
    }
    return counts
}

// Folders whose path contains the query, ignoring case; a blank query matches nothing.
internal fun searchFolderPaths(paths: List<String>, query: String): List<String> {
    val trimmed = query.trim()
    // The test runs on the whole path, so a query naming a parent, e.g. dcim, matches every folder
    // beneath it as well as the parent.
    return if (trimmed.isEmpty()) emptyList() else paths.filter { it.contains(trimmed, ignoreCase = true) }
}

/**
 * Last segment with trailing slashes ignored: DCIM/Camera/ gives Camera, and a path without a
 * slash comes back whole. A path made only of slashes would give an empty name, so the path itself
 * is returned.
 */
internal fun folderDisplayName(path: String): String = path.trimEnd('/').substringAfterLast('/').ifEmpty { path }

/**
 * A missing count reads as 0, e.g. "0 个视频". The word follows isVideo, not the folder's contents,
 * and the lookup uses folderPathKey, the same key nestedFolderCounts writes.
 */
internal fun folderMediaCountLabel(path: String, counts: Map<String, Int>, isVideo: Boolean): String =
    "${counts[folderPathKey(path)] ?: 0} ${if (isVideo) "个视频" else "张照片"}"

/**
 * Folder identity throughout the sheet: two paths are the same folder when folderPathKey maps them
 * to the same key, which is how pins are matched against list rows and reorder limits.
 */
internal fun sameFolderPath(a: String, b: String): Boolean = folderPathKey(a) == folderPathKey(b)
