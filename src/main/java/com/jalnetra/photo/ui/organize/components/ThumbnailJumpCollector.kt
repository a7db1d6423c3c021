/*
 * Collects requested jump indices from a Flow.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.jalnetra.photo.domain.MediaItem
import kotlinx.coroutines.flow.FlowCollector

/** 收到的索引不為 null 且在清單範圍內時，震動回饋並跳轉。 */
internal class ThumbnailJumpCollector(
    private val list: List<MediaItem>,
    private val haptic: HapticFeedback,
    private val onJump: (Int) -> Unit,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // Null and out-of-range values are dropped silently. With five items, 5 is ignored and 4
        // jumps, and an empty list ignores every value.
        if (value != null && value in list.indices) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            onJump(value)
        }
    }
}
