package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Applies the onboarding-completion mutation: stores the completed onboarding [version] and
 * clears the first-launch flag in the same edit.
 */
internal fun setOnboardingCompletedEdit(version: Int): suspend (MutablePreferences) -> Unit =
    { prefs ->
        prefs.set(SettingsStore.KEY_ONBOARDING_VERSION, version)
        prefs.set(SettingsStore.KEY_FIRST_LAUNCH, false)
    }
