/*
 * Holds one guide entry's icon, title, description, bullet points and accent color.
 */
package com.jalnetra.photo.ui.onboarding

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class GuideItem(
    val icon: ImageVector,
    val title: String,
    val description: String,
    val points: List<String>,
    val color: Color
)
