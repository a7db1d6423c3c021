/*
 * Renders one recent-folder path as a flat BrowseFolderRow at depth zero. The row has no children,
 * no expand action and no frequent toggle shown. Its frequent mark comes from matching the path
 * against frequentFolders.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class QuickBrowseRecentItem(
    private val items: List<String>,
    private val counts: Map<String, Int>,
    private val isVideo: Boolean,
    private val frequentFolders: List<String>,
    private val busy: Boolean,
    private val onPick: (String) -> Unit,
    private val onToggleFrequent: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val path = items[index]
        BrowseFolderRow(
            displayName = folderDisplayName(path),
            countLine = folderMediaCountLabel(path, counts, isVideo),
            hasChildren = false,
            expanded = false,
            isFrequent = frequentFolders.any { f -> sameFolderPath(f, path) },
            showToggleFrequent = false,
            enabled = !busy,
            indentDepth = 0,
            onPick = remember(onPick, path) { { onPick(path) } },
            onToggleExpand = remember { {} },
            onToggleFrequent = remember(onToggleFrequent, path) { { onToggleFrequent(path) } },
        )
    }
}
