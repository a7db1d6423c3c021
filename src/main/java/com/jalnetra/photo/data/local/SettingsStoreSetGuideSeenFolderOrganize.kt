/*
 * Stores the folder-organize guide-seen flag as given, so false overwrites any earlier value.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setGuideSeenFolderOrganize(preferences: MutablePreferences, value: Boolean) {
    preferences[SettingsStore.KEY_GUIDE_SEEN_FOLDER_ORGANIZE] = value
}
