/*
 * Remembers where the pointer first left the folders and allows a direction switch only once it
 * has moved switchDistance from there along the new direction. Reset clears that origin.
 */
package com.jalnetra.photo.ui.organize.strategies

/**
 * 记录指针首次离开容器时的位置；只有朝新方向移动达到切换距离后才允许切换方向。
 */
class CategorizeExitGuard(
    private val switchDistance: Float,
) {
    private var origin: Pair<Float, Float>? = null

    fun reset() {
        origin = null
    }

    fun observeOutside(x: Float, y: Float) {
        if (origin == null) origin = x to y
    }

    fun canSwitch(x: Float, y: Float, direction: SwipeDirection): Boolean {
        // With no recorded origin, no switch is allowed.
        val start = origin ?: return false
        val movement = when (direction) {
            SwipeDirection.LEFT -> start.first - x
            SwipeDirection.RIGHT -> x - start.first
            SwipeDirection.UP -> start.second - y
            SwipeDirection.DOWN -> y - start.second
        }
        return movement >= switchDistance
    }
}
