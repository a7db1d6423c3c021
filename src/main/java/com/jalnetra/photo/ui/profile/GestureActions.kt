/*
 * Saves the four swipe actions of a GestureConfig to SettingsStore by name, in left, right, up,
 * down order.
 */
package com.jalnetra.photo.ui.profile

import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.ui.organize.strategies.GestureConfig

internal suspend fun updateGestureActions(settings: SettingsStore, config: GestureConfig) {
    settings.setGestureActions(
        config.leftSwipe.name,
        config.rightSwipe.name,
        config.upSwipe.name,
        config.downSwipe.name,
    )
}
