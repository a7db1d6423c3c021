/*
 * Turns the recycle bin setting off by writing false through the given SettingsStore.
 */
package com.jalnetra.photo.ui.profile

import com.jalnetra.photo.data.local.SettingsStore

/**
 * Declared suspend, so it must be called from a coroutine.
 */
suspend fun disableRecycleBin(settings: SettingsStore) {
    settings.setRecycleBin(false)
}
