/*
 * Renders one entry of the frequent-folder list as a BrowseFolderRow. The row is always marked
 * frequent, never expandable, and shows the frequent toggle only while managing. Its move up and
 * move down callbacks pass the path to onMoveFrequent with a step of -1 or 1.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class QuickBrowseFrequentItem(
    private val items: List<String>,
    private val counts: Map<String, Int>,
    private val isVideo: Boolean,
    private val frequentFolders: List<String>,
    private val busy: Boolean,
    private val managing: Boolean,
    private val onPick: (String) -> Unit,
    private val onToggleFrequent: (String) -> Unit,
    private val onMoveFrequent: (String, Int) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val path = items[index]
        // A path matching the first frequent folder cannot move up, and one matching the last
        // cannot move down. With an empty frequentFolders both stay true. Example: for [A, B, C],
        // B can move both ways and A only down.
        val canMoveUp = frequentFolders.firstOrNull()?.let { !sameFolderPath(it, path) } ?: true
        val canMoveDown = frequentFolders.lastOrNull()?.let { !sameFolderPath(it, path) } ?: true
        BrowseFolderRow(
            displayName = folderDisplayName(path),
            countLine = folderMediaCountLabel(path, counts, isVideo),
            hasChildren = false,
            expanded = false,
            isFrequent = true,
            showToggleFrequent = managing,
            enabled = !busy,
            canMoveUp = canMoveUp,
            canMoveDown = canMoveDown,
            onPick = remember(onPick, path) { { onPick(path) } },
            onToggleExpand = remember { {} },
            onToggleFrequent = remember(onToggleFrequent, path) { { onToggleFrequent(path) } },
            onMoveUp = remember(onMoveFrequent, path) { { onMoveFrequent(path, -1) } },
            onMoveDown = remember(onMoveFrequent, path) { { onMoveFrequent(path, 1) } },
        )
    }
}
