/*
 * Adds bytes to the stored saved-space total during a preferences edit.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

private class AddSpaceSavedEdit(private val bytes: Long) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // A missing total starts at 0L.
        preferences[SettingsStore.KEY_TOTAL_SAVED] = (preferences[SettingsStore.KEY_TOTAL_SAVED] ?: 0L) + bytes
    }
}
