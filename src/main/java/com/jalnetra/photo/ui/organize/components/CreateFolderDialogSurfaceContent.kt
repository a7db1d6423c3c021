/*
 * Shows the single-line folder-name field of the create-folder dialog, storing every edit in the
 * caller-owned nameState and warning below the field when safeName matches a sibling folder.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private fun createFolderDialogName(nameState: MutableState<String>): String = nameState.value

private fun setCreateFolderDialogName(
    nameState: MutableState<String>,
    value: String
) {
    nameState.value = value
}

@Composable
internal fun ColumnScope.CreateFolderDialogSurfaceContent(
    nameState: MutableState<String>,
    siblingNames: List<String>,
    safeName: String
) {
    // The field reads and writes nameState directly, so the caller sees each edit on the next
    // recomposition; pasting 70 characters keeps only the first 60.
    OutlinedTextField(
        value = createFolderDialogName(nameState),
        // Folder names are limited to 60 characters
        onValueChange = { setCreateFolderDialogName(nameState, it.take(60)) },
        label = ComposableSingletonsPhotoOrganizeOverlaysKt.folderNameLabel,
        supportingText = {
            // Warn when a sibling folder already has this name, ignoring case
            if (siblingNames.any { it.equals(safeName, ignoreCase = true) }) {
                // This warning only informs: enabling or disabling creation is left to the
                // caller's invalid flag.
                Text("当前层级已存在同名文件夹")
            }
        },
        singleLine = true
    )
}
