/*
 * Holds the per-theme colours read through LocalThemeChrome, and derives the overlay fills and
 * onAccent from isLight, which defaults to false when a preset leaves it out.
 */
package com.jalnetra.photo.ui.theme

import androidx.compose.ui.graphics.Color

data class ThemeChrome(
    val onBackground: Color,
    val muted: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val surfaceBorder: Color,
    val emptySurface: Color,
    val danger: Color,
    val isLight: Boolean = false,
) {
    val organizeOverlayFill: Color
        get() = if (isLight) surface.copy(alpha = 0.5f) else surface

    val timelineOverlayFill: Color
        get() = (if (isLight) surface else ink).copy(alpha = 0.94f)

    val onAccent: Color
        get() = if (isLight) Color.White else ink
}
