package com.jalnetra.photo.ui.organize.strategies

import kotlin.math.hypot

// Shrinks the card as it is dragged further away while categorizing.
fun categorizeCardScale(x: Float, y: Float, threshold: Float, categorizing: Boolean): Float {
    if (!categorizing || threshold <= 0f) return 1f
    val distance = hypot(x.toDouble(), y.toDouble()).toFloat()
    val progress = (distance / (threshold * 2.5f)).coerceIn(0f, 1f)
    // Threshold 100 and distance 250 give progress 1, so the scale is 0.55.
    return 1f - progress * 0.45f
}
