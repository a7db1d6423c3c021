/*
 * Records in the settings store that the gesture guide has been completed.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.data.local.SettingsStore

// 标记手势引导已完成。
private suspend fun markGestureGuideCompleted(gestureSettings: SettingsStore) {
    gestureSettings.setGestureGuideCompleted()
}
