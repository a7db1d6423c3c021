/*
 * Lists the public subfolders of the given media type under the folder picker's current path,
 * which is read through getFolderPickerCurrentPath from the shared state.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.listPublicMediaSubfolders
import com.jalnetra.photo.domain.MediaType

internal fun loadFolderPickerSubfolders(
    mediaType: MediaType,
    currentPath: MutableState<String>
): List<String> {
    return listPublicMediaSubfolders(getFolderPickerCurrentPath(currentPath), mediaType)
}
