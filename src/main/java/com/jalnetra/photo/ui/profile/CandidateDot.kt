/*
 * Draws a small round dot filled with the given color.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun CandidateDot(candidateColor: Color) {
    // The box has no content, so its 7 dp size alone sets the dot, and the circular background
    // clips the fill to a circle.
    Box(
        Modifier
            .size(7.dp)
            .background(candidateColor, CircleShape),
    )
}
