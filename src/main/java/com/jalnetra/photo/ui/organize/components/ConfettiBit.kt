package com.jalnetra.photo.ui.organize.components

import androidx.compose.ui.graphics.Color

/** 单片纸屑初始态。 */
internal data class ConfettiBit(
    val originX: Float,
    val originY: Float,
    val vx: Float,
    val vy: Float,
    val gravity: Float,
    val color: Color,
    val w: Float,
    val h: Float,
    val spin: Float,
    val delay: Float,
    val kind: Int
)
