package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome

// Browse page of the quick-categorize panel: a header, a search field, and either a loading
// indicator or a lazy list of folders, followed by a note about the pinned-folder limit.
@Composable
private fun QuickBrowsePage(
    query: String,
    onQueryChange: (String) -> Unit,
    pinnedFolders: List<String>,
    isBusy: Boolean,
    onPrimaryAction: () -> Unit,
    isLoaded: Boolean,
    rows: List<PickerTreeRow>,
    allFolders: List<String>,
    selected: Set<String>,
    counts: Map<String, Int>,
    expandAll: Boolean,
    showHiddenFolders: Boolean,
    onSelectionChange: (Set<String>) -> Unit,
    onFolderPick: (String) -> Unit,
    onCountChange: (String, Int) -> Unit,
    onExpand: (String) -> Unit,
    onClose: () -> Unit,
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    // Trimming first means a query of only spaces counts as no query. That keeps the loading state
    // and the non-search list.
    val hasQuery = query.trim().isNotEmpty()

    Column(Modifier.fillMaxSize()) {
        QuickPanelHeader("选择文件夹", null, onClose)
        QuickSearchField(query, onQueryChange)

        // A non-blank query skips the loading indicator even before the folder tree has loaded, so
        // the list is shown as soon as the user types. The spinner appears only when nothing is
        // loaded and nothing is being searched.
        if (!isLoaded && !hasQuery) {
            // Both branches take weight(1f) in the column, so the footer note stays at the bottom
            // whether the spinner or the list is shown.
            Box(
                Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = accent,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(text = "正在读取目录…", color = chrome.muted, fontSize = 12.sp)
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The LazyColumn's own scope is passed in, so quickBrowseItems can add its items
                // directly to this list.
                quickBrowseItems(
                    hasQuery = hasQuery,
                    pinnedFolders = pinnedFolders,
                    allFolders = allFolders,
                    rows = rows,
                    chrome = chrome,
                    isBusy = isBusy,
                    onPrimaryAction = onPrimaryAction,
                    accent = accent,
                    counts = counts,
                    expandAll = expandAll,
                    showHiddenFolders = showHiddenFolders,
                    onExpand = onExpand,
                    onFolderPick = onFolderPick,
                    onCountChange = onCountChange,
                    selected = selected,
                    onSelectionChange = onSelectionChange,
                    scope = this,
                )
            }
        }

        // This sits outside the weighted area, so it stays visible and does not scroll with the
        // list.
        Text(
            text = "常用归纳最多可固定 8 个文件夹",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = chrome.muted.copy(alpha = 0.85f),
            fontSize = 11.sp,
        )
    }
}
