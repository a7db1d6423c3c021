/*
 * Attaches an accessibility long-click action to a thumbnail's semantics. It reuses
 * PhotoOverviewLongClickAction, so the action turns on selection mode and adds the thumbnail's
 * uri.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onLongClick

/**
 * 为总览缩略图补充无障碍长按语义，用于进入多选。
 * Adds an accessible long-click action to an overview thumbnail that enters multi-select.
 */
private class PhotoOverviewSemantics(
    private val uri: String,
    private val selectionMode: MutableState<Boolean>,
    private val selectedUris: MutableState<Set<String>>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // A new action is created per invocation, sharing the same state objects, and it reports
        // the long click as handled by returning true.
        semantics.onLongClick(
            label = "进入多选",
            action = PhotoOverviewLongClickAction(uri, selectionMode, selectedUris),
        )
    }
}
