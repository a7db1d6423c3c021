/*
 * Returns a handler that passes the task's id to the retry callback.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.data.local.VideoCompressionTaskEntity

internal fun retryTaskAction(
    onRetry: (String) -> Unit,
    task: VideoCompressionTaskEntity,
): () -> Unit = {
    onRetry(task.taskId)
}
