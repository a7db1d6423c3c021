package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Reads [SettingsStore.KEY_SWIPE_AXIS_LOCKED], defaulting to `false` when the key is absent.
 */
internal fun swipeAxisLockedFlow(data: Flow<Preferences>): Flow<Boolean> =
    data.map { prefs -> prefs[SettingsStore.KEY_SWIPE_AXIS_LOCKED] ?: false }
