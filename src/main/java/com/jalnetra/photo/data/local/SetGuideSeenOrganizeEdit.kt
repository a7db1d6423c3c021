package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Applies the [SettingsStore.setGuideSeenOrganize] mutation. */
internal fun setGuideSeenOrganizeEdit(value: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs.set(SettingsStore.KEY_GUIDE_SEEN_ORGANIZE, value)
    // Clearing the flag also resets the gesture guide version to 0.
    if (!value) prefs.set(SettingsStore.KEY_GESTURE_GUIDE_VERSION, 0)
}
