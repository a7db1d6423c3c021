package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.ui.components.GestureHint
import com.jalnetra.photo.ui.components.SwipeGesturePracticeOverlay

/**
 * Reading gestureGuideStage.value during composition makes the overlay recompose whenever the
 * stage changes.
 */
internal class GestureHintOverlayContent(
    private val gestureHints: List<GestureHint>,
    private val gestureGuideStage: MutableState<GestureGuideStage>
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Hints are always passed. The HORIZONTAL_PRACTICE stage practises left and right, the
        // others up and down.
        SwipeGesturePracticeOverlay(
            horizontal = gestureGuideStage.value == GestureGuideStage.HORIZONTAL_PRACTICE,
            hints = gestureHints
        )
    }
}
