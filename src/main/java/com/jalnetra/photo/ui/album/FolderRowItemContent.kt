/*
 * Renders one folder row of a lazy list. It looks up the row by index, works out whether the row
 * is expanded and whether another row follows, and builds remembered handlers that write into
 * shared state holders. The row data, those handlers, the busy flag and the search mode all go to
 * FolderManageRow.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.jalnetra.photo.data.folderPathKey

internal class FolderRowItemContent(
    private val items: List<AccordionRow>,
    private val folderRows: List<AccordionRow>,
    private val searchingFolders: Boolean,
    private val searchFocusManager: FocusManager,
    private val searchKeyboard: SoftwareKeyboardController?,
    private val expandedKeys: MutableState<Set<String>>,
    private val busy: MutableState<Boolean>,
    private val browsing: MutableState<ManagedFolder?>,
    private val moving: MutableState<ManagedFolder?>,
    private val outerGuide: MutableState<OuterFolderGuide?>,
    private val renaming: MutableState<ManagedFolder?>,
    private val deleting: MutableState<ManagedFolder?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Expansion is checked with the key folderPathKey derives from the path, so expandedKeys
        // must hold keys in that same form.
        val expanded = expandedKeys.value.contains(folderPathKey(row.folder.path))
        // Compared against folderRows, not items. For example, with 3 folder rows, index 1 gives
        // true and index 2 gives false.
        val hasNext = index < folderRows.lastIndex
        val onToggleExpand = remember(row) { FolderExpandToggle(row, expandedKeys) }
        // Handlers are keyed only on the row, focus manager and keyboard, so swapping a state
        // holder such as browsing would not rebuild a handler already remembered.
        val onClick = remember(searchFocusManager, searchKeyboard, row) {
            FolderBrowseClick(row, searchFocusManager, searchKeyboard, browsing)
        }
        val onMoveFolder = remember(searchFocusManager, searchKeyboard, row) {
            FolderMoveClick(row, searchFocusManager, searchKeyboard, moving)
        }
        val onRenameFolder = remember(searchFocusManager, searchKeyboard, row) {
            FolderRenameClick(row, searchFocusManager, searchKeyboard, outerGuide, renaming)
        }
        val onDeleteFolder = remember(searchFocusManager, searchKeyboard, row) {
            FolderDeleteClick(row, searchFocusManager, searchKeyboard, outerGuide, deleting)
        }
        FolderManageRow(
            row.folder,
            row.depth,
            row.hasChildren,
            expanded,
            hasNext,
            busy.value,
            searchingFolders,
            onToggleExpand,
            onClick,
            onMoveFolder,
            onRenameFolder,
            onDeleteFolder,
        )
    }
}
