/*
 * Toggles a row's expanded flag by adding or removing its folderPathKey in the shared set of
 * expanded keys.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.folderPathKey

/** 行展开开关。 */
internal class FolderExpandToggle(
    private val row: AccordionRow,
    private val expandedKeys: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val key = folderPathKey(row.folder.path)
        // A new set is assigned instead of mutating the old one, so the state change is seen; e.g.
        // {a} with key a becomes {}.
        expandedKeys.value = if (key in expandedKeys.value) {
            expandedKeys.value - key
        } else {
            expandedKeys.value + key
        }
    }
}
