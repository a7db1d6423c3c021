/*
 * Locks a swipe to the axis with the larger first offset; x or y then returns 0 for the other axis
 * unless folder steering is on.
 */
package com.jalnetra.photo.ui.organize.strategies

/**
 * 滑动中一旦判定轴，就锁住跳过另一轴，避免同时出横竖层。
 * 文件夹导航可启用双轴。
 */
internal class SwipeAxisLock(private val enabled: Boolean) {
    private var horizontal: Boolean? = null
    private var folderSteering = false

    fun enableFolderSteering() {
        folderSteering = true
    }

    fun begin(x: Float, y: Float) {
        if (!enabled || horizontal != null) return
        // Ties lock vertical: equal magnitudes give false, so x() returns 0.
        horizontal = kotlin.math.abs(x) > kotlin.math.abs(y)
    }

    fun x(value: Float): Float = if (folderSteering || horizontal != false) value else 0f
    fun y(value: Float): Float = if (folderSteering || horizontal != true) value else 0f
}
