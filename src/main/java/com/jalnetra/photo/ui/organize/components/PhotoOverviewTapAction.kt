/*
 * Decides what a single tap on a thumbnail does from shared state: it toggles selection in
 * selection mode, and otherwise sets the preview index.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.MutableState

/**
 * 处理单击选择或打开预览；拖动选择或双指捏合进行中时忽略点击。
 * Toggles selection or opens the preview, ignoring taps while a drag selection or pinch is active.
 */
private class PhotoOverviewTapAction(
    private val selected: Boolean,
    private val uri: String,
    private val index: Int,
    private val dragSelectionClaimed: MutableState<Boolean>,
    private val overviewPinching: MutableState<Boolean>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedUris: MutableState<Set<String>>,
    private val previewIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The guards read state at tap time, so taps during a drag claim or a pinch change
        // nothing.
        if (dragSelectionClaimed.value || overviewPinching.value) return
        if (selectionMode.value) {
            // The toggle direction comes from the selected flag captured at construction, not from
            // the current contents of selectedUris.
            selectedUris.value = if (selected) selectedUris.value - uri else selectedUris.value + uri
        } else {
            previewIndex.value = index
        }
    }
}
