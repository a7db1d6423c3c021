/*
 * Delete handler for a folder row, invoked as () -> Unit: after hiding the search keyboard it
 * either shows the delete guide or marks the row's folder for deletion.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class FolderDeleteClick(
    private val row: AccordionRow,
    private val searchFocusManager: FocusManager,
    private val searchKeyboard: SoftwareKeyboardController?,
    private val outerGuide: MutableState<OuterFolderGuide?>,
    private val deleting: MutableState<ManagedFolder?>,
) : () -> Unit {
    override fun invoke() {
        dismissSearchKeyboard(searchFocusManager, searchKeyboard)
        // Outer managed folders never reach the deleting state; for them only the guide is set.
        if (isOuterManagedFolder(row.folder.path)) {
            outerGuide.value = OuterFolderGuide.DELETE
        } else {
            deleting.value = row.folder
        }
    }
}
