/*
 * Returns a click handler that passes the task's id to the cancel callback.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.data.local.VideoCompressionTaskEntity

internal fun cancelTaskAction(
    onCancel: (String) -> Unit,
    task: VideoCompressionTaskEntity,
): () -> Unit = {
    onCancel(task.taskId)
}
