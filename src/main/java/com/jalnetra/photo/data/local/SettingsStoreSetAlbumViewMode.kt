/*
 * Writes the album view-mode string exactly as given into a preferences edit, under a key built
 * from the media type.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.jalnetra.photo.domain.MediaType
import java.util.Locale

internal fun setAlbumViewMode(preferences: MutablePreferences, mediaType: MediaType, value: String) {
    // Locale.ROOT keeps locale rules, such as the Turkish dotless i, from changing the key.
    val typeName = mediaType.name.lowercase(Locale.ROOT)
    preferences[stringPreferencesKey("album_${typeName}_view_mode")] = value
}
