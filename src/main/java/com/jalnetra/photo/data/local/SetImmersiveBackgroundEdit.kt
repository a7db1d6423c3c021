package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Applies the [SettingsStore.setImmersiveBackground] mutation. */
internal fun setImmersiveBackgroundEdit(value: Boolean): suspend (MutablePreferences) -> Unit =
    { prefs -> prefs.set(SettingsStore.KEY_IMMERSIVE_BG, value) }
