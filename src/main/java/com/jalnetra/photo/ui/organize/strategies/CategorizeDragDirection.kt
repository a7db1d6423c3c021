/*
 * Turns a drag offset into a categorize swipe direction, or null inside the threshold or for
 * directions not bound to CATEGORIZE. An optional CategorizeExitGuard is reset on each fresh or
 * in-folder drag and is given the first outside position before it may veto a direction change.
 */
package com.jalnetra.photo.ui.organize.strategies

import kotlin.math.abs
import kotlin.math.max

/**
 * 根据拖拽位移判断分类方向；只有配置为 CATEGORIZE 的方向才会返回。
 *
 * 已有方向且指针仍在文件夹区域内时保持原方向；指针离开后，
 * 是否允许切到新方向由 exitGuard 决定。
 */
fun categorizeDragDirection(
    x: Float,
    y: Float,
    threshold: Float,
    config: GestureConfig,
    previous: SwipeDirection?,
    pointerInsideFolders: Boolean,
    exitGuard: CategorizeExitGuard? = null,
): SwipeDirection? {
    if (previous == null) exitGuard?.reset()
    // The dead zone is square, not round: with threshold 10, the offset (8, -9) returns null.
    if (max(abs(x), abs(y)) <= threshold) {
        exitGuard?.reset()
        return null
    }
    if (previous != null && pointerInsideFolders) {
        exitGuard?.reset()
        return previous
    }
    if (previous != null) exitGuard?.observeOutside(x, y)

    // Ties go vertical: x = 5, y = -5 gives UP.
    val dragDirection = if (abs(x) > abs(y)) {
        if (x > 0) SwipeDirection.RIGHT else SwipeDirection.LEFT
    } else if (y < 0) {
        SwipeDirection.UP
    } else {
        SwipeDirection.DOWN
    }
    if (
        previous != null &&
        dragDirection != previous &&
        exitGuard?.canSwitch(x, y, dragDirection) == false
    ) {
        return previous
    }

    val action = when (dragDirection) {
        SwipeDirection.LEFT -> config.leftSwipe
        SwipeDirection.RIGHT -> config.rightSwipe
        SwipeDirection.UP -> config.upSwipe
        SwipeDirection.DOWN -> config.downSwipe
    }
    return if (action == GestureAction.CATEGORIZE) dragDirection else null
}
