package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.MutableState

/**
 * 长按照片时进入多选并选中该照片。
 * Enters selection mode and adds the photo to the selection on long press.
 */
internal class PhotoOverviewLongClickAction(
    private val uri: String,
    private val selectionMode: MutableState<Boolean>,
    private val selectedUris: MutableState<Set<String>>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        selectionMode.value = true
        selectedUris.value = selectedUris.value + uri
        // Returning true reports the long click as handled; adding an already selected uri leaves
        // the set unchanged.
        return true
    }
}
