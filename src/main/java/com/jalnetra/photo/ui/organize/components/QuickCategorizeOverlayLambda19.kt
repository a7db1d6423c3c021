/*
 * Captures the arguments for quickCategorizeLambda19 in an object callable with a Composer and an
 * Int. invoke forwards every stored value in declaration order, then the composer and flags it is
 * given. The three changed values stay as built and are kept apart from the per-call flags.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.Composer

class QuickCategorizeOverlayLambda19(
    val title: String,
    val subtitle: String,
    val enabled: Boolean,
    val selected: Boolean,
    val visible: Boolean,
    val loading: Boolean,
    val dirty: Boolean,
    val count: Int,
    val showHeader: Boolean,
    val showDivider: Boolean,
    val onClick: () -> Unit,
    val onLongClick: () -> Unit,
    val onDismiss: () -> Unit,
    val onConfirm: () -> Unit,
    val onCancel: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        flags: Int,
    ) {
        // The seven adjacent Booleans and five () -> Unit callbacks share types, so an order slip
        // here would compile silently.
        quickCategorizeLambda19(
            title,
            subtitle,
            enabled,
            selected,
            visible,
            loading,
            dirty,
            count,
            showHeader,
            showDivider,
            onClick,
            onLongClick,
            onDismiss,
            onConfirm,
            onCancel,
            changed,
            changed1,
            changed2,
            composer,
            flags,
        )
    }
}
