package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Applies the [SettingsStore.setVideoThresholdMb] mutation. */
internal fun setVideoThresholdMbEdit(value: Int): suspend (MutablePreferences) -> Unit =
    { prefs -> prefs.set(SettingsStore.KEY_VIDEO_THRESHOLD, value) }
