/*
 * Suspending wrapper that saves the swipe axis lock preference to SettingsStore.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.data.local.SettingsStore

/**
 * 持久化「滑动锁轴」偏好。
 */
internal suspend fun updateSwipeAxisLocked(store: SettingsStore, locked: Boolean) {
    store.setSwipeAxisLocked(locked)
}
