/*
 * Emits the time sort setting stored for one media type on each preferences snapshot.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.jalnetra.photo.domain.MediaType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun albumTimeSortFlow(upstream: Flow<Preferences>, mediaType: MediaType): Flow<String> {
    return upstream.map { p ->
        val kind = mediaType.name.lowercase()
        val key = stringPreferencesKey("album_${kind}_time_sort")
        // An unset key yields YEAR_DESC; stored strings pass through unchecked.
        p[key] ?: "YEAR_DESC"
    }
}
