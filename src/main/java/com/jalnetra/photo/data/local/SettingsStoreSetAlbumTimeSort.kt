/*
 * Writes the album time-sort string exactly as given, with no checks, under a key built from the
 * media type.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.jalnetra.photo.domain.MediaType
import java.util.Locale

internal fun setAlbumTimeSort(preferences: MutablePreferences, mediaType: MediaType, value: String) {
    // Lowercasing with Locale.ROOT keeps the key the same whatever the device locale.
    val typeName = mediaType.name.lowercase(Locale.ROOT)
    preferences[stringPreferencesKey("album_${typeName}_time_sort")] = value
}
