/*
 * Suspends until the appear value settles at 1 on a spring; a damping ratio of 0.58 is below 1, so
 * the value overshoots slightly and bounces before settling.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/** 以弹簧动画将 [appear] 过渡到 1。 */
internal suspend fun animateCompletionAppear(appear: Animatable<Float, AnimationVector1D>) {
    appear.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = 0.58f,
            stiffness = Spring.StiffnessMediumLow,
        ),
    )
}
