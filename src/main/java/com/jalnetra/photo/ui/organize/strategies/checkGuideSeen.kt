/*
 * Shows the big-video guide modal if the first value read from the seen flag is false.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.local.SettingsStore
import kotlinx.coroutines.flow.first

internal suspend fun checkGuideSeen(guideSettings: SettingsStore, modal: MutableState<BigVideoModal?>) {
    val seen = guideSettings.guideSeenBigVideo.first()
    // An already open modal is never replaced.
    if (!seen && BigVideoStrategy.readModal(modal) == null) {
        BigVideoStrategy.writeModal(modal, BigVideoModal.Guide)
    }
}
