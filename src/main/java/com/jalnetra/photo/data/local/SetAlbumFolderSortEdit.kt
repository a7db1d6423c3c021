/*
 * Stores a folder sort string for one media type under the key albumFolderSortFlow reads, as a
 * preferences edit function.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.jalnetra.photo.domain.MediaType

private class SetAlbumFolderSortEdit(
    private val mediaType: MediaType,
    private val value: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        val kind = mediaType.name.lowercase()
        val key = stringPreferencesKey("album_${kind}_folder_sort")
        // The value is written unvalidated and overwrites any previous one.
        preferences[key] = value
    }
}
