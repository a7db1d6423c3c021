/*
 * Shows the source-album filter group as a folder tree, or a loading text until the folder catalog
 * is ready. Selected folders live in the shared filter state and expansion in a separate set of
 * expanded paths; both go to FolderFilterTree with callbacks that write those states back.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.domain.FilterFolderNode
import com.jalnetra.photo.domain.MediaFilter
import com.jalnetra.photo.domain.toggleFolderSelection
import com.jalnetra.photo.ui.theme.ThemeChrome

/** 「来源相册」筛选分组 */
internal class MediaFilterFolderItem(
    private val folderCatalogReady: Boolean,
    private val chrome: ThemeChrome,
    private val folderTree: List<FilterFolderNode>,
    private val filterState: MutableState<MediaFilter>,
    private val expandedFoldersState: MutableState<Set<String>>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FilterSection(title = "来源相册", hint = "选择上级会包含里面的子相册") {
            // While folderCatalogReady is false, the tree and its callbacks are not built at all.
            if (!folderCatalogReady) {
                Text("正在读取目录…", color = chrome.muted, fontSize = 12.sp)
            } else {
                val folders = filterState.value.folders
                // Expanding the same path twice adds and then removes it, for example {} to {A} to
                // {}.
                val expandedFolders = expandedFoldersState.value
                // Reset writes an empty folder set, whatever was chosen before.
                val onReset = remember(filterState) { { filterState.value = filterState.value.copy(folders = emptySet()) } }
                // The new folder set comes from toggleFolderSelection, given the path and the set
                // read at call time.
                val onToggle = remember(filterState) { { path: String ->
                    filterState.value = filterState.value.copy(folders = toggleFolderSelection(path, filterState.value.folders))
                } }
                // 展开/收起：每次都读取当前状态，而不是组合时捕获的值
                val onExpand = remember { { path: String ->
                    expandedFoldersState.value = if (path in expandedFoldersState.value) expandedFoldersState.value - path else expandedFoldersState.value + path
                } }
                FolderFilterTree(
                    nodes = folderTree,
                    selectedFolders = folders,
                    expandedFolders = expandedFolders,
                    onReset = onReset,
                    onToggle = onToggle,
                    onExpand = onExpand,
                )
            }
        }
    }
}
