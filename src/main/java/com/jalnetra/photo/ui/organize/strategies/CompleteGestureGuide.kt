/*
 * Marks the gesture guide as completed in the given settings store.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.data.local.SettingsStore

internal suspend fun completeGestureGuide(gestureSettings: SettingsStore) {
    gestureSettings.setGestureGuideCompleted()
}
