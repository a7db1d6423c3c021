/*
 * Shows search hits grouped by folder, with folders in case-insensitive path order. Each folder is
 * headed by its name and item count and laid out as four-column tile rows. The caller supplies the
 * header, footer, overlay and selection set, and gets each tapped or long-pressed item back as a
 * URI string.
 */
package com.jalnetra.photo.ui.album

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.theme.LocalThemeChrome

/**
 * 按目录分组的结果：头部、每个目录一个标题（目录名 · 数量）和四列方格、尾部，上面叠 itemOverlay。
 * enabled 为 false 时点按不响应；返回键关闭搜索。
 */
@Composable
internal fun DirectoryGroupsContent(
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
    val chrome = LocalThemeChrome.current
    // The back key is taken only while the query is non-empty.
    BackHandler(enabled = query.isNotEmpty(), onBack = onClose)
    // Used for both tap and long press, so either gesture reports the same URI.
    val click: (MediaItem) -> Unit = { if (enabled) onItemClick(it.uri.toString()) }
    Box(Modifier.fillMaxSize()) {
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            item { header() }
            // Groups are rebuilt each time this content runs. They always use DIRECTORY order,
            // whatever sort the album browser has.
            buildFolderSections(items, FolderSort.DIRECTORY).forEach { section ->
                item(key = "${mediaType.name}-dir-${section.path}") {
                    Text(
                        "${section.name} · ${section.items.size}",
                        modifier = Modifier.padding(start = 2.dp, top = 14.dp, bottom = 6.dp),
                        color = chrome.muted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                items(section.items.chunked(4), key = { "${mediaType.name}-" + it.first().uri }) { row ->
                    MediaTileRow(row, 4, selection, selection.isNotEmpty(), click, click)
                }
            }
            item { footer() }
        }
        itemOverlay()
    }
}
