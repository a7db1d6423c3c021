/*
 * Captures the arguments for quickCategorizeLambda23 in an object callable with a Composer and an
 * Int. invoke forwards every stored value in declaration order, then the composer and flags.
 * Unlike the eleven- and nineteen-argument variants, it carries only two changed values, and
 * currentPath here is a non-null String.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.Composer

class QuickCategorizeOverlayLambda23(
    val selectedTab: Int,
    val showAll: Boolean,
    val expanded: Boolean,
    val query: String,
    val folders: List<String>,
    val currentPath: String,
    val albums: List<AlbumInfo>,
    val loading: Boolean,
    val managing: Boolean,
    val frequentFolders: List<String>,
    val rows: List<PickerTreeRow>,
    val expandedKeys: Set<String>,
    val searchResults: List<String>,
    val onPick: (String?) -> Unit,
    val onExpand: (Set<String>) -> Unit,
    val onSearch: (String) -> Unit,
    val onSelect: (String) -> Unit,
    val onPickFolder: (String, Boolean) -> Unit,
    val onBack: () -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        flags: Int,
    ) {
        // onPick takes a nullable String and onSelect a non-null one, and several Boolean and
        // List<String> fields sit next to each other, so positions must line up with
        // quickCategorizeLambda23 exactly.
        quickCategorizeLambda23(
            selectedTab,
            showAll,
            expanded,
            query,
            folders,
            currentPath,
            albums,
            loading,
            managing,
            frequentFolders,
            rows,
            expandedKeys,
            searchResults,
            onPick,
            onExpand,
            onSearch,
            onSelect,
            onPickFolder,
            onBack,
            changed,
            changed1,
            composer,
            flags,
        )
    }
}
