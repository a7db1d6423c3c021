/*
 * Captures the arguments for quickCategorizeLambda36 in an object callable with a Composer and an
 * Int. invoke forwards every stored value in declaration order, then the composer and flags it
 * receives. The two changed values are fixed at construction.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.Composer

class QuickCategorizeOverlayLambda36(
    val query: String,
    val sheetLoading: Boolean,
    val frequentExpanded: Boolean,
    val frequentFolders: List<String>,
    val currentTargetPath: String,
    val albums: List<AlbumInfo>,
    val frequentManaging: Boolean,
    val onBack: () -> Unit,
    val onSearchChange: () -> Unit,
    val onExpandToggle: () -> Unit,
    val onPick: (String?) -> Unit,
    val onBatchMove: (String?) -> Unit,
    val onBatchCopy: (String?) -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        flags: Int,
    ) {
        // onPick, onBatchMove and onBatchCopy share the (String?) -> Unit type, so swapping them
        // would compile but route a choice to the wrong action.
        quickCategorizeLambda36(
            query,
            sheetLoading,
            frequentExpanded,
            frequentFolders,
            currentTargetPath,
            albums,
            frequentManaging,
            onBack,
            onSearchChange,
            onExpandToggle,
            onPick,
            onBatchMove,
            onBatchCopy,
            changed,
            changed1,
            composer,
            flags,
        )
    }
}
