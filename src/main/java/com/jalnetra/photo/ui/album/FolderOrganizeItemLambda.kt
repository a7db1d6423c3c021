package com.jalnetra.photo.ui.album

import androidx.compose.runtime.Composable

/** 单行渲染函数。 */
private class FolderOrganizeItemLambda(
    private val folder: ManagedFolder,
    private val index: Int,
    private val selected: Boolean,
    private val expanded: Boolean,
    private val movable: Boolean,
    private val renamable: Boolean,
    private val deletable: Boolean,
    private val onSelect: () -> Unit,
    private val onToggle: () -> Unit,
    private val onMove: () -> Unit,
    private val onRename: () -> Unit,
    private val onDelete: () -> Unit,
    private val depth: Int,
    private val count: Int,
    private val badge: Int,
) : @Composable () -> Unit {
    /**
     * Holds every row value as a field so the row can be passed around as a plain composable with
     * no parameters.
     */
    @Composable
    override fun invoke() {
        // Named, since the five callbacks share a type, as do depth and count: a swap would
        // compile silently. A row with no action allowed shows as busy.
        FolderManageRow(
            folder = folder,
            depth = depth,
            hasChildren = count > 0,
            expanded = expanded,
            hasNext = false,
            busy = !movable && !renamable && !deletable,
            searching = false,
            onToggleExpand = onToggle,
            onClick = onSelect,
            onMove = onMove,
            onRename = onRename,
            onDelete = onDelete,
        )
    }
}
