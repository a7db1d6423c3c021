/*
 * Row click handler usable as a plain () -> Unit: it hides the search keyboard, then writes the
 * row's folder into the shared browsing state so observers open that folder.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/** 行点击进入该文件夹浏览。 */
internal class FolderBrowseClick(
    private val row: AccordionRow,
    private val searchFocusManager: FocusManager,
    private val searchKeyboard: SoftwareKeyboardController?,
    private val browsing: MutableState<ManagedFolder?>,
) : () -> Unit {
    override fun invoke() {
        dismissSearchKeyboard(searchFocusManager, searchKeyboard)
        browsing.value = row.folder
    }
}
