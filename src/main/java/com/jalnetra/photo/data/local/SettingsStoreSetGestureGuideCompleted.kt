/*
 * Finishing the gesture guide stores its version and also marks the organize guide seen, in the
 * same edit.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setGestureGuideCompleted(preferences: MutablePreferences, version: Int) {
    preferences[SettingsStore.KEY_GESTURE_GUIDE_VERSION] = version
    preferences[SettingsStore.KEY_GUIDE_SEEN_ORGANIZE] = true
}
