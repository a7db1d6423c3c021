/*
 * Builds the album and video browsing screen and the row widgets that its branches and the search
 * lists reuse. AlbumScreen keeps these as local state: the view mode, both sort orders, the
 * multi-selection (a set of URI strings), the query and the chosen tags. It restores the saved
 * mode and sorts from SettingsStore for each media type and writes them back when the user picks
 * again. A non-blank query or any chosen tag replaces the browser with AlbumSearchView. Otherwise
 * the mode shows a size list, year and month sections, or folder sections, all built from
 * MediaTileRow or folder rows.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.data.MediaNoteStore
import com.jalnetra.photo.data.MediaTagStore
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.data.starredFolderKey
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeScope
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 相册 / 视频页：按日期、大小、相簿三种方式浏览，支持搜索、筛选与多选（删除、批量整理）。
 * 浏览方式与各自的排序按媒体类型存入设置。
 */
@Composable
fun AlbumScreen(
    title: String,
    items: List<MediaItem>,
    fixedMediaType: MediaType,
    isPreviewOpen: Boolean,
    organizedUris: Set<String>,
    listState: LazyListState,
    onSelectMedia: (List<MediaItem>, Int) -> Unit,
    onOpenFolderOrganize: () -> Unit,
    onDeleteSelectedMedia: (List<MediaItem>) -> Unit,
    onForwardNavigationStarted: (List<MediaItem>, Int) -> Unit,
    onBatchOrganize: (List<MediaItem>, OrganizeScope) -> Unit,
) {
    val context = LocalContext.current
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so the store is made once per context and not on every recomposition.
    val store = remember(context) { SettingsStore(context) }
    // These defaults stay in use until the saved values are read in the LaunchedEffect below.
    val mode = remember { mutableStateOf(FilterMode.DATE) }
    val timeSort = remember { mutableStateOf(TimeSort.YEAR_DESC) }
    val folderSort = remember { mutableStateOf(FolderSort.DIRECTORY) }
    // Holds URI strings. An empty set means not selecting, and tile taps then open a preview
    // instead of toggling.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    val query = remember { mutableStateOf("") }
    val selectedTags = remember { mutableStateOf(emptyList<String>()) }
    val matchMode = remember { mutableStateOf(AlbumTagMatchMode.ALL) }
    val tagRows by remember(context) { MediaTagStore.observe(context) }.collectAsState(emptyList())
    val textRows by remember(context) { AppDatabase.getInstance(context).mediaAnalysisDao().observeText() }.collectAsState(emptyList())
    val notes by remember(context) { MediaNoteStore.observeByUri(context) }.collectAsState(emptyMap())
    // 搜索目录随媒体、标签、识别文字和备注更新；准备好之前为 null。
    val catalog by produceState<AlbumSearchCatalog?>(null, items, tagRows, textRows, notes) {
        // When a key changes, produceState cancels the running build, and the previous catalog
        // stays in place until this assignment runs again.
        value = prepareAlbumSearchCatalog(AlbumSearchCatalogInput(items, tagRows, textRows, notes))
    }
    // 读取已保存的浏览方式与排序；未保存或名称不认识时保留默认值。
    LaunchedEffect(fixedMediaType) {
        // Each setting is read once with first() for each fixedMediaType, so later writes made
        // from this screen do not come back through here.
        FilterMode.entries.firstOrNull { it.name == store.albumViewMode(fixedMediaType).first() }?.let { mode.value = it }
        TimeSort.entries.firstOrNull { it.name == store.albumTimeSort(fixedMediaType).first() }?.let { timeSort.value = it }
        FolderSort.entries.firstOrNull { it.name == store.albumFolderSort(fixedMediaType).first() }?.let { folderSort.value = it }
    }
    // The initial value comes from the synchronous getter, so the first frame already uses the
    // stored starred folders rather than an empty set.
    val starredFolders = remember(fixedMediaType) { AlbumFolderStore.observeStarredFolders(context, fixedMediaType) }
        .collectAsState(AlbumFolderStore.getStarredFolders(context, fixedMediaType))
    val onlyStarred = remember(fixedMediaType) { AlbumFolderStore.observeOnlyStarredFolders(context, fixedMediaType) }
        .collectAsState(AlbumFolderStore.onlyStarredFolders(context, fixedMediaType))
    val selecting = selected.value.isNotEmpty()
    val filtering = remember { mutableStateOf(false) }
    // The filter sheet takes the whole screen, and returning here skips the browser until the
    // dismiss callback clears the flag.
    if (filtering.value) {
        MediaFilterSheet(items, fixedMediaType, onSelectMedia) { filtering.value = false }
        return
    }
    // Adds the URI if it is absent and removes it if present, so turning off the last one empties
    // the set and ends multi-select.
    val toggle: (MediaItem) -> Unit = { item ->
        val uri = item.uri.toString()
        selected.value = if (uri in selected.value) selected.value - uri else selected.value + uri
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = chrome.onBackground, fontSize = 22.sp, modifier = Modifier.weight(1f).padding(top = 12.dp, bottom = 8.dp))
            FilterPill("筛选", false) { filtering.value = true }
        }
        ChoiceRow(
            FilterMode.entries.map { it.label }, mode.value.ordinal,
            AlbumScreenSettingsCallback(scope, mode, selected, store, fixedMediaType, timeSort, folderSort),
        )
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            singleLine = true,
            placeholder = { Text("搜索标签、备注、文字、文件名", fontSize = 13.sp) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        )
        if (selecting) {
            // Both actions read the selection before clearing it. OrganizeScope.Fixed gets the
            // title and the URI set as it stood at the tap, and clearing first would pass an empty
            // list.
            SelectionBar(
                count = selected.value.size,
                onDelete = {
                    onDeleteSelectedMedia(items.filter { it.uri.toString() in selected.value })
                    selected.value = emptySet()
                },
                onOrganize = {
                    val chosen = items.filter { it.uri.toString() in selected.value }
                    onBatchOrganize(chosen, OrganizeScope.Fixed(title, selected.value))
                    selected.value = emptySet()
                },
                onCancel = { selected.value = emptySet() },
            )
        }
        // Names already chosen are left out, compared ignoring case, so "Cat" is hidden once "cat"
        // is chosen.
        val availableTags = remember(tagRows, selectedTags.value) {
            MediaTagStore.uniqueNames(tagRows).filter { name -> selectedTags.value.none { it.equals(name, true) } }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            AlbumScreenSelectedTagChips(selectedTags)(this)
            AlbumScreenAvailableTagChips(availableTags, selectedTags)(this)
        }
        // Match mode only makes a difference with two or more tags, so the row appears only then.
        if (selectedTags.value.size > 1) {
            ChoiceRow(AlbumTagMatchMode.entries.map { it.label }, matchMode.value.ordinal) { matchMode.value = AlbumTagMatchMode.entries[it] }
        }
        // Search takes over the column, and the browse modes below are not composed while it
        // shows.
        if (query.value.isNotBlank() || selectedTags.value.isNotEmpty()) {
            AlbumSearchView(catalog, fixedMediaType, query, selectedTags, matchMode, onSelectMedia)
            return@Column
        }
        when (mode.value) {
            // Largest files come first, and the list is sorted again on each recomposition.
            FilterMode.SIZE -> SizeAlbumBrowser(items.sortedByDescending { it.size }, selected, onSelectMedia)
            FilterMode.DATE -> {
                // Recomputed only when the items or the time sort change.
                val sections = remember(items, timeSort.value) { buildYearSections(items, timeSort.value) }
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    item {
                        // The new sort is applied at once, and saving runs in the background on
                        // the screen's coroutine scope.
                        ChoiceRow(TimeSort.entries.map { it.label }, timeSort.value.ordinal) { index ->
                            timeSort.value = TimeSort.entries[index]
                            scope.launch { saveAlbumTimeSort(store, fixedMediaType, timeSort) }
                        }
                    }
                    // Year numbers and YearMonth values such as 2023-03 are unique keys, so
                    // headers keep their identity when the sort flips.
                    sections.forEach { year ->
                        item(key = "year-${year.year}") {
                            Text("${year.year}", color = chrome.onBackground, fontSize = 18.sp, modifier = Modifier.padding(top = 14.dp))
                        }
                        year.months.forEach { (month, monthItems) ->
                            item(key = "month-$month") {
                                Text("${month.monthValue}月", color = chrome.muted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
                            }
                            // Each month is split into rows of four, so a 10-item month gives rows
                            // of 4, 4 and 2. The preview opens at the item's index in the full
                            // items list, not at its place in the sections.
                            items(monthItems.chunked(4), key = { "row-$month-" + it.first().uri }) { row ->
                                MediaTileRow(row, 4, selected.value, selecting, toggle) { item -> onSelectMedia(items, items.indexOf(item)) }
                            }
                        }
                    }
                }
            }
            FilterMode.ALBUM -> {
                val sections = remember(items, folderSort.value) { buildFolderSections(items, folderSort.value) }
                // With only-starred on, a folder stays when the key derived from its path is in
                // the starred set.
                val visible = if (onlyStarred.value) {
                    sections.filter { starredFolderKey(it.path) in starredFolders.value }
                } else sections
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    item { FolderOrganizeHeader(chrome, context, fixedMediaType, onlyStarred, onOpenFolderOrganize) }
                    item {
                        ChoiceRow(FolderSort.entries.map { it.label }, folderSort.value.ordinal) { index ->
                            folderSort.value = FolderSort.entries[index]
                            scope.launch { saveAlbumFolderSort(store, fixedMediaType, folderSort) }
                        }
                    }
                    // The hint appears only when the starred filter is what left the list empty.
                    if (visible.isEmpty() && onlyStarred.value) {
                        item { StarredEmptyHint(chrome, context, fixedMediaType, starredFolders) }
                    }
                    // Three folders go in each row. Paths are unique after grouping, so the first
                    // path keys the row.
                    items(visible.chunked(3), key = { it.first().path }) { row ->
                        Box(Modifier.padding(vertical = 4.dp)) {
                            FolderRowItem(row, 3, organizedUris, context, fixedMediaType, onBatchOrganize, starredFolders)
                        }
                    }
                }
            }
        }
    }
}

/** 切换浏览方式：清空多选，保存浏览方式与两种排序。 */
internal fun albumScreenSettingsLambda(
    scope: CoroutineScope,
    mode: MutableState<FilterMode>,
    selected: MutableState<Set<String>>,
    store: SettingsStore,
    type: MediaType,
    timeSort: MutableState<TimeSort>,
    folderSort: MutableState<FolderSort>,
    index: Int,
) {
    // The index is the label position that ChoiceRow reports, so the labels must stay in enum
    // order.
    mode.value = FilterMode.entries[index]
    // Clears the selection so that URIs picked in one mode do not carry over into another.
    selected.value = emptySet()
    // The coroutine reads mode.value when it runs and saves all three settings together, which
    // keeps the stored mode and both sorts in step.
    scope.launch {
        store.setAlbumViewMode(type, mode.value.name)
        saveAlbumTimeSort(store, type, timeSort)
        saveAlbumFolderSort(store, type, folderSort)
    }
}

/** 一排可选的文字选项；当前项用强调色。 */
@Composable
internal fun ChoiceRow(labels: List<String>, current: Int, onPick: (Int) -> Unit) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // current can lie outside the label range: SelectionBar passes -1 so that nothing is
        // highlighted. Because the click modifier comes before padding, the padded area around
        // each label also takes taps.
        labels.forEachIndexed { index, label ->
            Text(
                label,
                color = if (index == current) accent else chrome.muted,
                fontSize = 12.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (index == current) accent.copy(alpha = 0.12f) else Color.Transparent)
                    .noRippleClickable { onPick(index) }
                    .padding(horizontal = 8.dp, vertical = 7.dp),
            )
        }
    }
}

/** 多选操作条：删除、整理、取消。 */
@Composable
private fun SelectionBar(count: Int, onDelete: () -> Unit, onOrganize: () -> Unit, onCancel: () -> Unit) {
    val chrome = LocalThemeChrome.current
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("已选 $count 项", color = chrome.onBackground, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // Index 0 deletes, 1 organizes, and 2, the third label, cancels.
        ChoiceRow(listOf("删除", "整理", "取消"), -1) { index ->
            when (index) {
                0 -> onDelete()
                1 -> onOrganize()
                else -> onCancel()
            }
        }
    }
}

/** 一行媒体方格；多选中点按切换选中，否则打开预览；长按进入多选。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MediaTileRow(
    row: List<MediaItem>,
    columns: Int,
    selected: Set<String>,
    selecting: Boolean,
    onToggle: (MediaItem) -> Unit,
    onOpen: (MediaItem) -> Unit,
) {
    val accent = LocalAppAccent.current
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        row.forEach { item ->
            val checked = item.uri.toString() in selected
            // While selecting, a tap toggles; otherwise a tap opens the item. A long press always
            // toggles, which is how selection starts from an empty set.
            Box(
                Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(6.dp))
                    .semantics {
                        contentDescription = item.name
                        // The selected state is reported to accessibility only while selecting.
                        if (selecting) this.selected = checked
                    }
                    .combinedClickable(
                        onClick = { if (selecting) onToggle(item) else onOpen(item) },
                        onLongClick = { onToggle(item) },
                    ),
            ) {
                MediaThumbnail(item.uri, Modifier.fillMaxSize())
                // A checked tile gets a translucent accent layer over its thumbnail.
                if (checked) Box(Modifier.fillMaxSize().background(accent.copy(alpha = 0.35f)))
            }
        }
        // Spacers fill the missing columns so a short last row keeps the same tile width. For
        // example, 3 items in 4 columns add one spacer, and every cell is a quarter wide.
        repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
    }
}
