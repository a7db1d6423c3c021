/*
 * Turns the drawn width into a caption font size, then into a scale factor.
 */
package com.jalnetra.photo.ui.album

/** 方格小字的缩放系数：按绘制宽度估算字号（8–11），再按绘制宽度与目标宽度之比折算。 */
internal fun sizeGridCaptionScale(drawnWidth: Float, targetWidth: Float, density: Float): Float {
    val w = targetWidth.coerceAtLeast(1f)
    val microRatio = (drawnWidth / w).coerceAtLeast(0.01f)
    val shrink = drawnWidth / density.coerceAtLeast(0.01f)
    val capSp = (shrink * 0.11f).coerceIn(8f, 11f)
    // Drawn 80, density 2, target 100: shrink 40, capSp 4.4 clamped to 8, ratio 0.8, result about
    // 0.91.
    return (capSp / 11f) / microRatio
}
