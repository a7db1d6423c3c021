/*
 * Holds helpers for the recycle bin screen: small accessors over Compose MutableState values,
 * callbacks that pass media URIs to an action, and a builder for the lazy grid. The selection (a
 * set of mediaUri strings), selection mode and preview index are MutableState objects shared by
 * the grid content and the action helpers. Confirm and cancel pass the current selection to the
 * callback before clearing it and leaving selection mode.
 */
package com.jalnetra.photo.ui.recyclebin

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.local.OrganizeRecordEntity
import com.jalnetra.photo.ui.theme.ThemeChrome

fun readBooleanState(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun writeBooleanState(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

fun readSelectedSet(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun readIntState(state: MutableState<Int>): Int {
    return state.value
}

fun writeIntState(state: MutableState<Int>, index: Int) {
    state.value = index
}

private fun readPendingFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun writePendingFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun invokeWithSelectedUri(
    onAction: (List<String>) -> Unit,
    records: List<OrganizeRecordEntity>,
    previewIndex: MutableState<Int>,
    key: String,
) {
    // previewIndex must be within the bounds of records, or the lookup throws
    // IndexOutOfBoundsException. For example, index 2 with three records sends a one-element list
    // holding the third record's mediaUri.
    onAction(listOf(records[readIntState(previewIndex)].mediaUri))
}

private fun invokeWithSelectedUriAlt(
    onAction: (List<String>) -> Unit,
    records: List<OrganizeRecordEntity>,
    previewIndex: MutableState<Int>,
    key: String,
) {
    onAction(listOf(records[readIntState(previewIndex)].mediaUri))
}

// Builds the grid content: a full-width header, one header plus items per section,
// an empty placeholder when there are no records, and a full-width footer.
private fun buildRecycleBinGrid(
    sections: List<Pair<String, List<OrganizeRecordEntity>>>,
    records: List<OrganizeRecordEntity>,
    onClose: () -> Unit,
    chrome: ThemeChrome,
    minWidthPx: Long,
    maxWidthPx: Long,
    selection: MutableState<Set<String>>,
    selectionMode: MutableState<Boolean>,
    previewIndex: MutableState<Int>,
    labelMap: Map<String, String>,
    detailMap: Map<String, String>,
    menuExpanded: MutableState<Boolean>,
): LazyGridScope.() -> Unit = {
    item(span = { GridItemSpan(maxLineSpan) }) {
        recycleBinHeaderContent(onClose, chrome, records, minWidthPx, maxWidthPx, selection, selectionMode, previewIndex)
    }
    for ((monthKey, items) in sections) {
        // The "header_" prefix separates section header keys from item keys, which are bare
        // mediaUri strings. Lazy grid keys must be unique.
        item(key = "header_$monthKey", span = { GridItemSpan(maxLineSpan) }) {
            recycleBinSectionHeader(chrome, monthKey)
        }
        // Keying items by mediaUri keeps each cell tied to its record when sections change.
        items(items, key = { it.mediaUri }) { record ->
            recycleBinItemContent(record, labelMap, detailMap, selectionMode, selection, menuExpanded)
        }
    }
    if (records.isEmpty()) {
        // Only records is checked, not sections. The header and footer still surround the
        // placeholder.
        item(span = { GridItemSpan(maxLineSpan) }) {
            recycleBinEmptyContent(chrome)
        }
    }
    item(span = { GridItemSpan(maxLineSpan) }) {
        recycleBinFooterContent()
    }
}

private fun onConfirmAction(
    onAction: (List<String>) -> Unit,
    selection: MutableState<Set<String>>,
    selectionMode: MutableState<Boolean>,
) {
    // toList copies the selection before it is cleared below, so the callback sees the keys as
    // they were.
    onAction(selection.value.toList())
    setSelectedKeys(selection, emptySet())
    selectionMode.value = false
}

private fun onCancelAction(
    onAction: (List<String>) -> Unit,
    selection: MutableState<Set<String>>,
    selectionMode: MutableState<Boolean>,
) {
    // The steps run in the same order as in confirm.
    onAction(selection.value.toList())
    setSelectedKeys(selection, emptySet())
    selectionMode.value = false
}
