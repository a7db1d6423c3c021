/*
 * Stores the swipe axis lock flag directly in SettingsStore.
 */
package com.jalnetra.photo.ui.profile

import com.jalnetra.photo.data.local.SettingsStore

internal suspend fun updateSwipeAxisLock(settings: SettingsStore, locked: Boolean) {
    settings.setSwipeAxisLocked(locked)
}
