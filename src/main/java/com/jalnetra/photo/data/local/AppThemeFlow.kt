package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Reads the persisted [SettingsStore.KEY_APP_THEME] value as a raw string, defaulting to
 * `CREAM` when the key is absent.
 */
internal fun appThemeFlow(data: Flow<Preferences>): Flow<String> =
    data.map { prefs -> prefs[SettingsStore.KEY_APP_THEME] ?: "CREAM" }
