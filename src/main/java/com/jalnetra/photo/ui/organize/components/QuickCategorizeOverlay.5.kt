package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.folderPathKey
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * Lazy list content for [QuickBrowsePage].
 */
private fun quickBrowsePageLazyContent(
    searching: Boolean,
    frequent: List<String>,
    searchResults: List<String>,
    treeRows: List<PickerTreeRow>,
    chrome: ThemeChrome,
    showCounts: Boolean,
    onFrequentAction: () -> Unit,
    selectedId: Long,
    counts: Map<String, Int>,
    multiSelect: Boolean,
    showAll: Boolean,
    onFolderClick: (String) -> Unit,
    onFolderLongClick: (String) -> Unit,
    onRowTap: (String, Boolean) -> Unit,
    expanded: Set<String>,
    onExpandToggle: (String) -> Unit,
    lazyColumn: LazyListScope,
) {
    // The frequent section and the "all" header only appear outside search; a search shows a flat
    // result list with no headers.
    if (!searching) {
        lazyColumn.item(key = "frequent-header") {
            quickBrowseFrequentHeader(
                frequent = frequent,
                chrome = chrome,
                showCounts = showCounts,
                onFrequentAction = onFrequentAction,
                selectedId = selectedId,
            )
        }
        // An empty section still gets its own keyed placeholder row, so the header is never left
        // with nothing under it.
        if (frequent.isEmpty()) {
            lazyColumn.item(key = "frequent-empty") {
                quickBrowseFrequentEmpty(chrome = chrome)
            }
        } else {
            lazyColumn.items(
                items = frequent,
                key = { "freq-${folderPathKey(it)}" },
            ) { path ->
                quickBrowseFrequentItem(
                    path = path,
                    counts = counts,
                    multiSelect = multiSelect,
                    frequent = frequent,
                    showAll = showAll,
                    showCounts = showCounts,
                    onFolderClick = onFolderClick,
                    onFolderLongClick = onFolderLongClick,
                    onRowTap = onRowTap,
                )
            }
        }

        lazyColumn.item(key = "all-header") {
            quickBrowseAllHeader(chrome = chrome)
        }
    }

    // Search results take the place of the folder tree rather than being added to it.
    if (searching) {
        if (searchResults.isEmpty()) {
            lazyColumn.item(key = "search-empty") {
                quickBrowseSearchEmpty(chrome = chrome)
            }
        } else {
            // The "search-" prefix keeps these keys apart from the tree and frequent keys used
            // when not searching.
            lazyColumn.items(
                items = searchResults,
                key = { "search-${folderPathKey(it)}" },
            ) { path ->
                quickBrowseSearchItem(
                    path = path,
                    counts = counts,
                    multiSelect = multiSelect,
                    frequent = frequent,
                    showAll = showAll,
                    onFolderClick = onFolderClick,
                    onFolderLongClick = onFolderLongClick,
                )
            }
        }
    } else {
        if (treeRows.isEmpty()) {
            lazyColumn.item(key = "tree-empty") {
                quickBrowseTreeEmpty(chrome = chrome)
            }
        } else {
            // Tree rows use the bare path key, so the "freq-" and "search-" prefixes must stay on
            // the other sections to avoid collisions.
            lazyColumn.items(
                items = treeRows,
                key = { folderPathKey(it.path) },
            ) { row ->
                quickBrowseTreeItem(
                    row = row,
                    counts = counts,
                    multiSelect = multiSelect,
                    expanded = expanded,
                    frequent = frequent,
                    showAll = showAll,
                    onFolderClick = onFolderClick,
                    onExpandToggle = onExpandToggle,
                    onFolderLongClick = onFolderLongClick,
                )
            }
        }
    }
}

// ─── Header row ──────────────────────────────────────────────────────────────

@Composable
private fun QuickPanelHeader(
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    emphasized: Boolean = false,
) {
    val chrome = LocalThemeChrome.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(top = 12.dp, bottom = if (emphasized) 0.dp else 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back button
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .noRippleClickable(onBack),
            contentAlignment = Alignment.Center,
        ) {
            // The auto-mirrored arrow flips in right-to-left layouts.
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, null, modifier = Modifier.size(18.dp), tint = chrome.onBackground)
        }
        Spacer(Modifier.width(6.dp))
        // Weight(1f) gives the text the width left after the 36dp button and 6dp gap, so long
        // titles ellipsize instead of overflowing.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f),
        ) {
            Text(
                title,
                color = chrome.onBackground,
                fontSize = if (emphasized) 20.sp else 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank subtitle is treated like null, so neither the 3dp gap nor an empty line is
            // drawn.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(
                    subtitle,
                    color = chrome.muted.copy(alpha = 0.78f),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
