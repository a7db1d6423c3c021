/*
 * Builds a preferences edit that stores the similar-photos guide flag.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes only this key; false leaves the gesture guide version unchanged.
 */
internal fun setGuideSeenSimilarPhotosEdit(value: Boolean): suspend (MutablePreferences) -> Unit =
    { prefs ->
        prefs.set(SettingsStore.KEY_GUIDE_SEEN_SIMILAR_PHOTOS, value)
    }
