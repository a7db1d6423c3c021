/*
 * Cancelled tasks get cleanupPending, with failures logged rather than thrown; any other status,
 * including a missing task, goes back to QUEUED with a message.
 */
package com.jalnetra.photo.data

import java.io.Serializable

@Suppress("UndocumentedPublicFunction")
internal suspend fun VideoCompressionWorker.requeueOrCleanup(
    taskId: String,
    actionId: String
): Serializable =
    if (dao.task(taskId)?.status == "CANCELLED") {
        runCatching {
            cleanupPending(taskId)
        }.onFailure {
            CompressionDiagnostics.failure(actionId, "pending_cleanup", it)
        }
    } else {
        dao.transitionTask(taskId, "QUEUED", "任务被系统中断，等待重新压缩")
    }
