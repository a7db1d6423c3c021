/*
 * Stores the big-video guide-seen flag as given, so false overwrites an earlier true.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setGuideSeenBigVideo(preferences: MutablePreferences, value: Boolean) {
    preferences[SettingsStore.KEY_GUIDE_SEEN_BIG_VIDEO] = value
}
