/*
 * Renames a managed folder on disk through the data layer, using its path, a new base name and the
 * selected media type.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState

import com.jalnetra.photo.data.PublicFolderRenameResult
import com.jalnetra.photo.data.renamePublicMediaFolder
import com.jalnetra.photo.domain.MediaType

/**
 * Reads folderType at call time and returns the data layer's result unchanged.
 */
internal fun renameFolderOnDisk(
    folder: ManagedFolder,
    baseName: String,
    folderType: MutableState<MediaType>,
): PublicFolderRenameResult =
    renamePublicMediaFolder(
        folderPath = folder.path,
        newBaseName = baseName,
        type = folderType.value,
    )
