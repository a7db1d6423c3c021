package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Applies the [SettingsStore.setSuppressPermanentDeleteWarning] mutation. */
internal fun setSuppressPermanentDeleteWarningEdit(
    value: Boolean,
): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs.set(SettingsStore.KEY_SUPPRESS_PERMANENT_DELETE_WARNING, value)
}
