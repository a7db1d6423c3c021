/*
 * Suspends until the fade value reaches 1 over a fixed 220 ms tween, with no overshoot, unlike the
 * spring used for the appear value.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** 以 220ms 补间动画将 [fade] 过渡到 1。 */
internal suspend fun animateCompletionFade(fade: Animatable<Float, AnimationVector1D>) {
    fade.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 220),
    )
}
