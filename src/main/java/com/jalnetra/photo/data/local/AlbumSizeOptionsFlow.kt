/*
 * Emits a size-options string for one media type, keeping only the stored order and always ending
 * in ALL.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.jalnetra.photo.domain.MediaType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun albumSizeOptionsFlow(upstream: Flow<Preferences>, mediaType: MediaType): Flow<String> {
    return upstream.map { p ->
        val kind = mediaType.name.lowercase()
        val key = stringPreferencesKey("album_${kind}_size_options")
        val raw = p[key]
        // For example, ASC:X gives ASC:ALL, while an unset key or any other prefix gives DESC:ALL.
        val order = raw?.substringBefore(':')?.takeIf { it == "ASC" || it == "DESC" } ?: "DESC"
        "$order:ALL"
    }
}
