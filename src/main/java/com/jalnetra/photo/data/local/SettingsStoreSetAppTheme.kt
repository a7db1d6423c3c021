/*
 * Puts the theme string, unchecked, into a preferences edit under KEY_APP_THEME.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAppTheme(preferences: MutablePreferences, value: String) {
    preferences[SettingsStore.KEY_APP_THEME] = value
}
