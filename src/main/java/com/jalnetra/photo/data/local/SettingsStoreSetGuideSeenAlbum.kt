/*
 * Stores the album guide-seen flag as given, so passing false clears an earlier true.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setGuideSeenAlbum(preferences: MutablePreferences, value: Boolean) {
    preferences[SettingsStore.KEY_GUIDE_SEEN_ALBUM] = value
}
