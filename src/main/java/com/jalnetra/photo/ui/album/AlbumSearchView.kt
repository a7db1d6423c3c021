/*
 * Runs the album search against a prepared catalog and draws its sections. A collector started for
 * each catalog watches the query, tags and match mode through snapshotFlow and stores each
 * finished presentation in displayed. The list always draws the last stored presentation. It
 * compares that presentation's request with the current one to tell whether a newer search is
 * still pending.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.theme.LocalThemeChrome

/**
 * 搜索结果：按 标签 > 备注 > 文字 > 文件名 分节，每节一个缩略图网格，点开从命中列表预览。
 * 照片页顶部带截图文字识别开关。
 */
@Composable
internal fun AlbumSearchView(
    catalog: AlbumSearchCatalog?,
    mediaType: MediaType,
    query: MutableState<String>,
    selectedTags: MutableState<List<String>>,
    matchMode: MutableState<AlbumTagMatchMode>,
    onOpenPreview: (List<MediaItem>, Int) -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val displayed = remember { mutableStateOf<AlbumSearchPresentation?>(null) }
    val current = AlbumSearchRequest(query.value, selectedTags.value, matchMode.value)
    // Restarts only when the catalog changes. Changes to the inputs reach the running flow through
    // snapshotFlow. A null catalog leaves displayed as it was.
    LaunchedEffect(catalog) {
        catalog ?: return@LaunchedEffect
        snapshotFlow { AlbumSearchRequest(query.value, selectedTags.value, matchMode.value) }
            .latestAlbumSearch(catalog.sources) { albumSearchPresentation(catalog, it) }
            .collect(AlbumScreenSearchCollector(displayed))
    }
    val shown = displayed.value
    // Stale means the shown result was computed for a different query, tag set or mode. Grid rows
    // receive this flag, and an empty stale result shows the searching hint instead of a no-result
    // message.
    val updating = shown == null || shown.result.request != current
    LazyColumn(Modifier.fillMaxSize()) {
        if (mediaType == MediaType.PHOTO && catalog != null) {
            item { ScreenshotSearchControls(catalog.input.items, catalog.input.text) }
        }
        when {
            catalog == null || shown == null -> item { SearchingHint(chrome) }
            shown.result.sections.isEmpty() -> if (!updating) item { NoResultText(chrome, selectedTags, query) } else item { SearchingHint(chrome) }
            else -> shown.result.sections.forEach { section ->
                item { AlbumSectionTitle(this, section, chrome) }
                // The row count rounds up: 9 hits give (9 + 3) / 4 = 3 rows, and the last row
                // holds one tile.
                items((section.hits.size + 3) / 4) { row ->
                    AlbumSearchGridRow(
                        section, catalog.itemsByUri, chrome, 4, updating, displayed, row, shown.matches,
                        catalog.textByUri, shown.result.request.query, onOpenPreview,
                    )
                    androidx.compose.foundation.layout.Spacer(Modifier.padding(top = 8.dp))
                }
            }
        }
    }
}
