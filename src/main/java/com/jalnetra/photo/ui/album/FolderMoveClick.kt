/*
 * Move handler for a folder row, invoked as () -> Unit: it hides the search keyboard, then stores
 * the row's folder in the moving state for observers to act on.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class FolderMoveClick(
    private val row: AccordionRow,
    private val searchFocusManager: FocusManager,
    private val searchKeyboard: SoftwareKeyboardController?,
    private val moving: MutableState<ManagedFolder?>,
) : () -> Unit {
    override fun invoke() {
        dismissSearchKeyboard(searchFocusManager, searchKeyboard)
        moving.value = row.folder
    }
}
