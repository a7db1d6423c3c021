/*
 * Saves the four directional gesture action strings into the same preferences edit, so all four
 * are applied together with it.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setGestureActions(
    preferences: MutablePreferences,
    left: String,
    right: String,
    up: String,
    down: String,
) {
    // Each value is stored as given, and nothing stops two directions from sharing one action.
    preferences[SettingsStore.KEY_GESTURE_LEFT] = left
    preferences[SettingsStore.KEY_GESTURE_RIGHT] = right
    preferences[SettingsStore.KEY_GESTURE_UP] = up
    preferences[SettingsStore.KEY_GESTURE_DOWN] = down
}
