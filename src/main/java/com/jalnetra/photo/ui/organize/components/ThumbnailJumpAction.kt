/*
 * Handles a click on a thumbnail. The index is fixed at construction, and the haptic tick plays
 * before onJump runs.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** 點擊縮圖：震動回饋並跳到 [index]。 */
internal class ThumbnailJumpAction(
    private val haptic: HapticFeedback,
    private val onJump: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onJump(index)
    }
}
