/*
 * Lays out flat search hits as four-column MediaTileRows in a LazyColumn. Taps and long presses
 * both report the item's URI string, so the caller owns the selection set that it passes back in.
 */
package com.jalnetra.photo.ui.album

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType

/**
 * 搜索结果列表：头部、四列结果方格（选中项按 selection 标出）、尾部，上面叠 itemOverlay。
 * enabled 为 false 时点按不响应；返回键关闭搜索。
 */
@Composable
internal fun AlbumSearchResultLazyContent(
    query: String,
    items: List<MediaItem>,
    mediaType: MediaType,
    selection: Set<String>,
    listState: LazyListState,
    header: @Composable () -> Unit,
    onClose: () -> Unit,
    onItemClick: (String) -> Unit,
    itemOverlay: @Composable () -> Unit,
    enabled: Boolean,
    footer: @Composable () -> Unit,
) {
    // The back key is caught only while a query is present. With an empty query, the key goes to
    // other handlers.
    BackHandler(enabled = query.isNotEmpty(), onBack = onClose)
    // Serves as both the toggle and the open handler, so either gesture sends the same URI.
    val click: (MediaItem) -> Unit = { if (enabled) onItemClick(it.uri.toString()) }
    Box(Modifier.fillMaxSize()) {
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            item { header() }
            // Row keys join the media type name with the row's first URI.
            items(items.chunked(4), key = { "${mediaType.name}-" + it.first().uri }) { row ->
                MediaTileRow(row, 4, selection, selection.isNotEmpty(), click, click)
            }
            item { footer() }
        }
        itemOverlay()
    }
}
