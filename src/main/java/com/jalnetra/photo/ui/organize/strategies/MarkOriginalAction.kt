/*
 * Returns a handler passing the task's source URI, not its id, to onMarkOriginal.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.data.local.VideoCompressionTaskEntity

internal fun markOriginalAction(
    onMarkOriginal: (String) -> Unit,
    task: VideoCompressionTaskEntity,
): () -> Unit = {
    onMarkOriginal(task.sourceUri)
}
