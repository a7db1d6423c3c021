package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState

import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.domain.MediaType

/**
 * Persists the time-sort choice for a media type by saving the name of the state's value as read
 * at call time.
 */
internal suspend fun saveAlbumTimeSort(
    store: SettingsStore,
    type: MediaType,
    albumTimeSortState: MutableState<TimeSort>,
) {
    store.setAlbumTimeSort(type, albumTimeSortState.value.name)
}
