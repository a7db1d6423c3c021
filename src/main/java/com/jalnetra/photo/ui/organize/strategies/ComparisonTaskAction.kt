/*
 * Returns a handler that writes the given task into the shared comparison state when invoked.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity

internal fun comparisonTaskAction(
    task: VideoCompressionTaskEntity,
    comparisonTask: MutableState<VideoCompressionTaskEntity?>,
): () -> Unit = {
    comparisonTask.value = task
}
