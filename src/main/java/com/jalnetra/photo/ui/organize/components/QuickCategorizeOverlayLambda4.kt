/*
 * Captures the arguments for quickCategorizeLambda4 in an object callable with a Composer and an
 * Int. invoke passes every stored value in declaration order, then the composer and flags it is
 * given. The two changed values are fixed at construction and forwarded unchanged.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.Composer

class QuickCategorizeOverlayLambda4(
    val query: String,
    val onQueryChange: (String) -> Unit,
    val folders: List<String>,
    val sheetLoading: Boolean,
    val onRetry: () -> Unit,
    val showAllFolders: Boolean,
    val albums: List<AlbumInfo>,
    val frequentFolders: List<String>,
    val pickerExpandedKeys: Set<String>,
    val folderFileCounts: Map<String, Int>,
    val pickerExpanded: Boolean,
    val sidebarManaging: Boolean,
    val onConfirmTarget: (String?) -> Unit,
    val onPickerExpanded: (Set<String>) -> Unit,
    val onExpandToggle: (String, Boolean) -> Unit,
    val onFrequentPathSelect: (FavoriteFolderSelection) -> Unit,
    val onCancel: () -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        flags: Int,
    ) {
        // Several neighbours share a type: folders and frequentFolders, the Boolean flags, and the
        // callbacks taking a nullable String or a Set. The order must track
        // quickCategorizeLambda4's parameter list exactly, since a swap would still compile.
        quickCategorizeLambda4(
            query,
            onQueryChange,
            folders,
            sheetLoading,
            onRetry,
            showAllFolders,
            albums,
            frequentFolders,
            pickerExpandedKeys,
            folderFileCounts,
            pickerExpanded,
            sidebarManaging,
            onConfirmTarget,
            onPickerExpanded,
            onExpandToggle,
            onFrequentPathSelect,
            onCancel,
            changed,
            changed1,
            composer,
            flags,
        )
    }
}
