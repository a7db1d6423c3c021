package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Applies the [SettingsStore.setRecycleBin] mutation. */
internal fun setRecycleBinEdit(value: Boolean): suspend (MutablePreferences) -> Unit =
    { prefs -> prefs.set(SettingsStore.KEY_RECYCLE_BIN, value) }
