/*
 * Marks the first launch as finished by storing false, not true, under KEY_FIRST_LAUNCH.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setFirstLaunchDone(preferences: MutablePreferences) {
    preferences[SettingsStore.KEY_FIRST_LAUNCH] = false
}
