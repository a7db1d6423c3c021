/*
 * Rename handler for a folder row, invoked as () -> Unit: after hiding the search keyboard it
 * sends outer managed folders to the rename guide and others into the renaming state.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/** 改名文件夹：外层提示 / 改名弹窗。 */
internal class FolderRenameClick(
    private val row: AccordionRow,
    private val searchFocusManager: FocusManager,
    private val searchKeyboard: SoftwareKeyboardController?,
    private val outerGuide: MutableState<OuterFolderGuide?>,
    private val renaming: MutableState<ManagedFolder?>,
) : () -> Unit {
    override fun invoke() {
        dismissSearchKeyboard(searchFocusManager, searchKeyboard)
        // Same outer-folder check as the delete handler, so neither action goes straight to these
        // folders.
        if (isOuterManagedFolder(row.folder.path)) {
            outerGuide.value = OuterFolderGuide.RENAME
        } else {
            renaming.value = row.folder
        }
    }
}
