/*
 * Returns a handler that tries to open the task's output video and shows a long toast when that
 * attempt reports failure.
 */
package com.jalnetra.photo.ui.organize.strategies

import android.content.Context
import android.widget.Toast
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity

internal fun viewCompressedVideoAction(
    context: Context,
    task: VideoCompressionTaskEntity,
): () -> Unit = {
    if (!viewCompressedVideo(context, task.outputUri)) {
        Toast.makeText(context, "无法打开压缩后的视频", Toast.LENGTH_LONG).show()
    }
}
