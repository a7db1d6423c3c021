/*
 * Packs the full argument set for quickCategorizeLambda11 into an object typed as a function of
 * Composer and Int, so the call can be stored and run later. Every constructor property is
 * captured once. invoke passes them all in declaration order, followed by the composer and flags
 * it receives at call time. The three changed values are fixed at construction and forwarded
 * untouched, apart from the per-call flags.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.Composer

class QuickCategorizeOverlayLambda11(
    val mode: Int,
    val query: String,
    val folders: List<String>,
    val title: String,
    val counts: Map<String, Int>,
    val expanded: Boolean,
    val selectable: Boolean,
    val managing: Boolean,
    val frequentFolders: List<String>,
    val currentPath: String?,
    val albums: List<AlbumInfo>,
    val loading: Boolean,
    val onBack: () -> Unit,
    val onPick: (String?) -> Unit,
    val onToggle: (String) -> Unit,
    val onSelect: (FavoriteFolderSelection) -> Unit,
    val onExpand: (Set<String>) -> Unit,
    val onClear: () -> Unit,
    val onConfirm: () -> Unit,
    val onCancel: () -> Unit,
    val onRetry: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        flags: Int,
    ) {
        // The order must match quickCategorizeLambda11's parameters exactly: many neighbours share
        // a type, such as the Boolean run and the () -> Unit callbacks, so a swap would still
        // compile.
        quickCategorizeLambda11(
            mode,
            query,
            folders,
            title,
            counts,
            expanded,
            selectable,
            managing,
            frequentFolders,
            currentPath,
            albums,
            loading,
            onBack,
            onPick,
            onToggle,
            onSelect,
            onExpand,
            onClear,
            onConfirm,
            onCancel,
            onRetry,
            changed,
            changed1,
            changed2,
            composer,
            flags,
        )
    }
}
