/*
 * Records the default compression profile as an int preference, with no range check on the value.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setDefaultCompressionProfile(preferences: MutablePreferences, value: Int) {
    preferences[SettingsStore.KEY_COMPRESSION_PROFILE] = value
}
