/*
 * Renders one row of the folder tree in a lazy list. The row at the given index becomes a
 * BrowseFolderRow carrying its media count label, indent depth, expanded state and frequent mark.
 * Its pick, expand and frequent callbacks are bound to that row.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jalnetra.photo.data.folderPathKey

private class QuickBrowseFolderItem(
    private val items: List<PickerTreeRow>,
    private val counts: Map<String, Int>,
    private val isVideo: Boolean,
    private val expandedKeys: Set<String>,
    private val frequentFolders: List<String>,
    private val busy: Boolean,
    private val onPick: (PickerTreeRow) -> Unit,
    private val onExpandChange: (PickerTreeRow) -> Unit,
    private val onToggleFrequent: (PickerTreeRow) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because an index out of range throws.
        val it = items[index]
        BrowseFolderRow(
            displayName = it.name,
            countLine = folderMediaCountLabel(it.path, counts, isVideo),
            hasChildren = it.hasChildren,
            expanded = folderPathKey(it.path) in expandedKeys,
            isFrequent = frequentFolders.any { f -> sameFolderPath(f, it.path) },
            showToggleFrequent = false,
            enabled = !busy,
            indentDepth = it.depth,
            onPick = remember(onPick, it) { { onPick(it) } },
            onToggleExpand = remember(it, onExpandChange, expandedKeys) { { onExpandChange(it) } },
            onToggleFrequent = remember(onToggleFrequent, it) { { onToggleFrequent(it) } },
        )
    }
}
