/*
 * Completes a task in the DAO, and, when there is an output, records it with AchievementRepository
 * and replaces the task's history row with a new one holding source and output sizes.
 */
package com.jalnetra.photo.data

import com.jalnetra.photo.data.local.CompressionHistoryEntity
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import java.util.concurrent.CancellationException

@Suppress("NestedBlockDepth", "UndocumentedPublicClass", "UndocumentedPublicFunction")
internal suspend fun VideoCompressionWorker.finishCompression(
    task: VideoCompressionTaskEntity,
    outputUri: String,
    outputSize: Long,
    message: String
) {
    // Exactly one updated row is required; any other count is thrown as cancellation, so nothing
    // is recorded for that task.
    if (dao.completeTask(task.taskId, outputUri, outputSize, message) != 1) {
        throw CancellationException("任务已取消或结束")
    }
    if (outputUri.isBlank()) {
        return
    }
    AchievementRepository(applicationContext).output(task.taskId, outputUri, outputSize)
    dao.removeHistoryForTask(task.taskId)
    dao.insert(
        CompressionHistoryEntity(
            mediaUri = task.sourceUri,
            originalSize = task.sourceSize,
            compressedSize = outputSize,
            profile = task.profile,
            createdAt = System.currentTimeMillis(),
            taskId = task.taskId,
            outputUri = outputUri
        )
    )
}
