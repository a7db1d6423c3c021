/*
 * Builds the media filter screen and the pieces it is assembled from. MediaFilterSheet loads the
 * saved filter for the media type and collects tags, per-URI tags, organize records and favorites
 * from their stores. It keeps only the items the filter matches, and every filter change is saved
 * back. The upper list holds the filter groups, each editing the shared filter holder; the lower
 * four-column grid shows the matches with a selection set of URI strings. The pill, range, date
 * and folder-tree composables are the shared controls those groups are made of.
 */
package com.jalnetra.photo.ui.album

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.MediaFilterStore
import com.jalnetra.photo.data.MediaTagStore
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.MediaTagEntity
import com.jalnetra.photo.domain.FilterFolderNode
import com.jalnetra.photo.domain.MediaFilter
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.NumericRange
import com.jalnetra.photo.domain.buildFolderTree
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable
import java.time.LocalDate
import java.time.ZoneId

/**
 * 媒体筛选页：上半为各筛选分组，下半为命中的方格（点按预览，角部勾选）。
 * 筛选条件按媒体类型存入 MediaFilterStore。
 */
@Composable
internal fun MediaFilterSheet(
    items: List<MediaItem>,
    mediaType: MediaType,
    onPreview: (List<MediaItem>, Int) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    // Keyed on mediaType, so switching type loads that type's saved filter.
    val filter = remember(mediaType) { mutableStateOf(MediaFilterStore.load(context, mediaType)) }
    val expandedFolders = remember { mutableStateOf(emptySet<String>()) }
    // Holds the URI strings of checked grid cells; it survives filter changes.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    val db = remember(context) { AppDatabase.getInstance(context) }
    // Starts as null rather than empty, so nothing loaded yet stays distinguishable from no tags.
    val tags = remember(context) { MediaTagStore.observe(context) }.collectAsState(null)
    val tagsByUri = remember(context) { MediaTagStore.observeByUri(context) }.collectAsState(emptyMap())
    // Its null start also gates the folder group, since folderCatalogReady is records.value !=
    // null.
    val records = remember(db) { db.organizeDao().observeAllRecords() }.collectAsState(null)
    val favorites = remember(db) { db.favoriteDao().observeUris() }.collectAsState(emptyList())
    // Built from distinct relative paths and rebuilt only when items changes.
    val folderTree = remember(items) { buildFolderTree(items.map { it.relativePath }.distinct()) }
    // Runs on first composition as well, saving the loaded filter once before any edit.
    LaunchedEffect(filter.value) { MediaFilterStore.save(context, mediaType, filter.value) }
    // Maps each URI string to its organize status; if a URI has several records, the last one
    // wins.
    val statuses = records.value.orEmpty().associate { it.mediaUri to it.status }
    // Each item is tested with its status (null when unrecorded), its favorite flag and its tags;
    // the last argument is always null here.
    val matches = items.filter { item ->
        val uri = item.uri.toString()
        filter.value.matches(item, statuses[uri], uri in favorites.value, tagsByUri.value[uri].orEmpty(), null)
    }
    val uris = matches.map { it.uri.toString() }
    // The grid reports a position in the URI list; this finds the matching item's index in
    // matches, -1 if absent, and previews the whole match list.
    val onPreviewUri: (List<String>, Int) -> Unit = { list, index -> onPreview(matches, matches.indexOfFirst { it.uri.toString() == list[index] }) }

    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
            Text("筛选", color = chrome.onBackground, fontSize = 20.sp, modifier = Modifier.weight(1f))
            Text("完成", color = accent, fontSize = 14.sp, modifier = Modifier.noRippleClickable(onClose).padding(6.dp))
        }
        LazyColumn(Modifier.weight(1f)) {
            // The content builder is created, then invoked with the LazyColumn's scope.
            MediaListContent(mediaType, filter, tags, records.value != null, chrome, items, expandedFolders, folderTree)(this)
        }
        Text("共 ${uris.size} 项", color = chrome.muted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 6.dp))
        // Four fixed columns; the group list and the grid each take half of the remaining height
        // through weight(1f).
        LazyVerticalGrid(GridCells.Fixed(4), Modifier.weight(1f)) {
            MediaGridContent(matches, onPreviewUri, selected, accent, chrome)(this)
        }
    }
}

/** 筛选分组：标题、提示与内容。 */
@Composable
internal fun FilterSection(title: String, hint: String? = null, content: @Composable ColumnScope.() -> Unit) {
    val chrome = LocalThemeChrome.current
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = chrome.onBackground, fontSize = 14.sp)
        hint?.let { Text(it, color = chrome.muted, fontSize = 11.sp) }
        content()
    }
}

/** 一个可选的筛选胶囊。 */
@Composable
internal fun FilterPill(label: String, selected: Boolean, onClick: () -> Unit) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    Text(
        label,
        color = if (selected) accent else chrome.muted,
        fontSize = 12.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) accent.copy(alpha = 0.12f) else Color.Transparent)
            .noRippleClickable(onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
    )
}

/** "不限"胶囊 + 多选胶囊；不选任何一项即不限。 */
@Composable
internal fun <T> FilterPills(
    options: List<Pair<T, String>>,
    selected: Set<T>,
    unlimited: Boolean,
    onClear: () -> Unit,
    onToggle: (T) -> Unit,
) {
    // Whether 不限 is highlighted comes from unlimited as given, not from whether selected is empty.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterPill("不限", unlimited, onClear)
        options.forEach { (value, label) -> FilterPill(label, value in selected) { onToggle(value) } }
    }
}

/** 数值"至少"筛选：预设值乘 unit 为筛选下限。 */
@Composable
internal fun FilterRangePills(
    suffix: String,
    range: NumericRange,
    unit: Long,
    presets: List<Long>,
    onRangeChange: (NumericRange) -> Unit,
) {
    // The row builder is made outside FlowRow and run with the FlowRow's scope.
    val row = FilterRangePillsRow(range, onRangeChange, presets, suffix, unit)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { row(this) }
}

/** 日期筛选：不限，或最近若干天（含今天，从其首日零点起）以内。 */
@Composable
internal fun FilterDatePills(range: NumericRange, onRangeChange: (NumericRange) -> Unit) {
    val today = remember { LocalDate.now() }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // 不限 is selected whenever the range is inactive, and tapping it resets to an empty range.
        FilterPill("不限", !range.active) { onRangeChange(NumericRange()) }
        listOf(7L, 30L, 365L).forEach { days ->
            val min = today.minusDays(days - 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // A preset is highlighted only on an exact match of that bound with no upper limit, so
            // a custom range lights none of the presets.
            FilterPill("近${days}天", range.min == min && range.max == null) { onRangeChange(NumericRange(min = min)) }
        }
    }
}

/** 来源相册树：上级可展开，选中上级即包含子相册。 */
@Composable
internal fun FolderFilterTree(
    nodes: List<FilterFolderNode>,
    selectedFolders: Set<String>,
    expandedFolders: Set<String>,
    onReset: () -> Unit,
    onToggle: (String) -> Unit,
    onExpand: (String) -> Unit,
    depth: Int = 0,
) {
    val chrome = LocalThemeChrome.current
    // Only the top level draws 不限; recursive calls pass a depth above zero.
    if (depth == 0) FilterPill("不限", selectedFolders.isEmpty(), onReset)
    nodes.forEach { node ->
        Row(Modifier.padding(start = (depth * 14).dp)) {
            Text(
                if (node.children.isEmpty()) " " else if (node.path in expandedFolders) "▾" else "▸",
                color = chrome.muted,
                modifier = Modifier.noRippleClickable { onExpand(node.path) }.padding(8.dp),
            )
            // A node with an empty name is labelled with its path.
            FilterPill(node.name.ifEmpty { node.path }, node.path in selectedFolders) { onToggle(node.path) }
        }
        if (node.path in expandedFolders) {
            // Only expanded nodes recurse, one level deeper, with 14 dp more indent per level.
            FolderFilterTree(node.children, selectedFolders, expandedFolders, onReset, onToggle, onExpand, depth + 1)
        }
    }
}

/** 格式胶囊的文字：取 MIME 子类型，如 image/jpeg → JPEG。 */
internal fun formatMimeLabel(mimeType: String): String = mimeType.substringAfter('/').uppercase()

/** 点按方格：把命中列表与位置交给预览。 */
internal class MediaFilterPreviewClick(
    private val onPreview: (List<String>, Int) -> Unit,
    private val matches: List<String>,
    private val index: Int,
) : () -> Unit {
    // Hands the stored match list and index to onPreview on every tap.
    override fun invoke() = onPreview(matches, index)
}

/** 筛选分组列表。 */
internal fun mediaListItems(
    mediaType: MediaType,
    filter: MutableState<MediaFilter>,
    tags: State<List<MediaTagEntity>?>,
    folderCatalogReady: Boolean,
    chrome: ThemeChrome,
    items: List<MediaItem>,
    expandedFolders: MutableState<Set<String>>,
    folderTree: List<FilterFolderNode>,
    scope: LazyListScope,
) = with(scope) {
    // Groups appear in this fixed order; the duration group is added only for video.
    item { StatusFilterItem(filter)(this) }
    item { with(FavoriteItem(filter)) { Content() } }
    item { with(TagItem(tags, filter)) { Content() } }
    item { MediaFilterFolderItem(folderCatalogReady, chrome, folderTree, filter, expandedFolders)(this) }
    item { FormatFilterItem(items, filter) }
    item { ShapeFilterItem(filter)(this) }
    item { MediaFilterCaptureDateItem(filter)(this) }
    item { MediaFilterAddedDateItem(filter)(this) }
    item { SizeFilterItem(filter) }
    item { ShortEdgeFilterItem(filter) }
    if (mediaType == MediaType.VIDEO) item { with(DurationItem(filter)) { Content() } }
}

/** 命中的方格。 */
internal fun mediaGridItems(
    items: List<MediaItem>,
    onPreview: (List<String>, Int) -> Unit,
    selected: MutableState<Set<String>>,
    accent: Color,
    chrome: ThemeChrome,
    scope: LazyGridScope,
) {
    // The cell builder gets the matches and their URI strings in the same order, so a cell index
    // is also a position in that list.
    val cell = MediaFilterGridItem(items, onPreview, items.map { it.uri.toString() }, selected, accent, chrome)
    // Cells are keyed by URI string, and lazy grid keys must be unique, so matches must not repeat
    // a URI.
    scope.items(items.size, key = { items[it].uri.toString() }) { cell(this, it) }
}
