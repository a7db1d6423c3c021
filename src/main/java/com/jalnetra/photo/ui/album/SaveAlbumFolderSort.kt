package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState

import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.domain.MediaType

/**
 * Persists the folder-sort choice for a media type by saving the name of the state's current value
 * through SettingsStore.
 */
internal suspend fun saveAlbumFolderSort(
    store: SettingsStore,
    type: MediaType,
    albumFolderSortState: MutableState<FolderSort>,
) {
    store.setAlbumFolderSort(type, albumFolderSortState.value.name)
}
