package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.jalnetra.photo.domain.MediaType
import java.util.Locale

/**
 * Anything but exactly "ASC" before ':' becomes DESC, so "asc:BIG" is stored as "DESC:ALL".
 */
internal fun setAlbumSizeOptions(preferences: MutablePreferences, mediaType: MediaType, value: String) {
    // Only the sort direction is kept; the part after ':' is always stored as ALL
    val norm = value.substringBefore(':')
        .takeIf { it == "ASC" }
        ?: "DESC"
    // Locale.ROOT keeps the key stable under any device locale.
    val typeName = mediaType.name.lowercase(Locale.ROOT)
    preferences[stringPreferencesKey("album_${typeName}_size_options")] = "$norm:ALL"
}
