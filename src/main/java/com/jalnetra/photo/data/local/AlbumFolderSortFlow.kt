/*
 * Emits the folder sort setting for one media type on each preferences snapshot.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.jalnetra.photo.domain.MediaType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun albumFolderSortFlow(upstream: Flow<Preferences>, mediaType: MediaType): Flow<String> {
    return upstream.map { p ->
        val kind = mediaType.name.lowercase()
        // This is the same lowercased-name key that SetAlbumFolderSortEdit writes.
        val key = stringPreferencesKey("album_${kind}_folder_sort")
        // An unset key gives DIRECTORY.
        p[key] ?: "DIRECTORY"
    }
}
