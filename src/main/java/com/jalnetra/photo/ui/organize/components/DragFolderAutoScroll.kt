/*
 * Maps a pointer coordinate to a signed scroll factor between -1 and 1. The factor is zero inside
 * a centre dead zone or on invalid input. Otherwise it is the squared fraction of the distance
 * past the dead zone.
 */
package com.jalnetra.photo.ui.organize.components

import kotlin.math.abs
import kotlin.math.min

/**
 * 拖拽到屏幕边缘时计算相册条自动滚动速度。
 *
 * 中间设死区；进入边缘后用平方曲线加速。
 */
internal fun folderEdgeScrollFactor(
    coordinate: Float,
    extent: Float,
    centerStopRadius: Float,
): Float {
    if (
        coordinate.isInfinite() ||
        coordinate.isNaN() ||
        extent.isInfinite() ||
        extent.isNaN()
    ) {
        return 0f
    }
    if (extent <= 0f || centerStopRadius.isInfinite() || centerStopRadius.isNaN() || centerStopRadius < 0f) {
        return 0f
    }
    val center = extent / 2f
    // 死区取调用方给出的中心停止半径，但不超过宽度的 10%。
    val deadZone = min(centerStopRadius, extent * 0.1f)
    val fromCenter = coordinate - center
    val movement = abs(fromCenter) - deadZone
    if (movement <= 0f) return 0f
    // For example, extent 100 and radius 20 give a dead zone of 10 and a max of 40, so coordinate
    // 90 gives 30/40 squared, which is 0.5625.
    val maxMovement = center - deadZone
    // 从死区边缘开始平滑加速，避免贴近相册时突然飞滚。
    val normalized = (movement / maxMovement).coerceIn(0f, 1f)
    val eased = normalized * normalized
    return if (fromCenter < 0f) -eased else eased
}
