/*
 * Sets the big-video guide-seen flag to true in the given settings store.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.data.local.SettingsStore

internal suspend fun markBigVideoGuideSeen(guideSettings: SettingsStore) {
    guideSettings.setGuideSeenBigVideo(true)
}
