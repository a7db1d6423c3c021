package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Applies the [SettingsStore.setSwipeAxisLocked] mutation. */
internal fun setSwipeAxisLockedEdit(locked: Boolean): suspend (MutablePreferences) -> Unit =
    { prefs -> prefs.set(SettingsStore.KEY_SWIPE_AXIS_LOCKED, locked) }
