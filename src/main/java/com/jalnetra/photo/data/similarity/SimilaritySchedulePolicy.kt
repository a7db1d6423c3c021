/*
 * Pure scheduling rules for similarity analysis: exact string matches on status and message detect
 * running, immediately queued or paused work, and decide turns these into an action.
 */
package com.jalnetra.photo.data.similarity

/**
 * 判断分析是否需要重新入队的纯逻辑（可单测，无 Android 依赖）。
 */
object SimilaritySchedulePolicy {
    const val STALE_QUEUE_MS = 12 * 60 * 60 * 1000L
    const val SMALL_GAP_PHOTOS = 200
    const val SMALL_GAP_RATIO = 0.02

    const val MSG_IMMEDIATE = "立即分析已启动"
    const val MSG_FULL_REBUILD = "正在重新分析全部照片"
    const val MSG_WAIT_CHARGING = "等待充电时分析"
    const val MSG_RESUMING = "正在继续分析"
    const val MSG_PAUSED_BACKGROUND = "已暂停，回到应用后继续"

    enum class Action {
        KEEP,
        ENQUEUE_NOW,
        ENQUEUE_CHARGING,
    }

    fun isActivelyRunning(status: String?): Boolean =
        status in setOf("ANALYZING", "CANDIDATES", "VERIFYING", "GROUPING")

    fun isImmediateQueued(status: String?, message: String?): Boolean =
        status == "QUEUED" &&
            (message == MSG_IMMEDIATE || message == MSG_FULL_REBUILD)

    fun isPaused(message: String?): Boolean = message == MSG_PAUSED_BACKGROUND

    /**
     * Returns KEEP when work is already in hand: analysisRunning, an active or immediately queued
     * status with scheduled work present, or an active status that is paused. Otherwise only a
     * first run gets ENQUEUE_NOW.
     */
    fun decide(
        firstRun: Boolean,
        totalPhotos: Int,
        pendingCount: Int,
        status: String?,
        message: String?,
        lastCompletedAt: Long,
        analysisRunning: Boolean,
        scheduledWorkPresent: Boolean,
        nowMs: Long,
    ): Action {
        val shortCircuit = analysisRunning ||
            (isActivelyRunning(status) && scheduledWorkPresent) ||
            (isImmediateQueued(status, message) && scheduledWorkPresent) ||
            (isActivelyRunning(status) && isPaused(message))

        if (!shortCircuit) {
            if (firstRun) return Action.ENQUEUE_NOW
            return Action.KEEP
        }
        return Action.KEEP
    }

    /**
     * The gap is small when pending is at most 200, photoCount is zero or less, or
     * pending/photoCount is at most 0.02. For example, 300 of 20000 is small, but 300 of 10000
     * (3%) is not.
     */
    fun isSmallGap(photoCount: Int, pendingCount: Int): Boolean {
        if (pendingCount <= SMALL_GAP_PHOTOS) return true
        if (photoCount <= 0) return true
        return pendingCount.toDouble() / photoCount <= SMALL_GAP_RATIO
    }
}
