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
        // Hints are always passed. Practice shows only in the HORIZONTAL_PRACTICE stage.
        SwipeGesturePracticeOverlay(
            practiceVisible = gestureGuideStage.value == GestureGuideStage.HORIZONTAL_PRACTICE,
            hints = gestureHints
        )
    }
}
