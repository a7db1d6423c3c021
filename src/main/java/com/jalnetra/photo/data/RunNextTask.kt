/*
 * Compresses one task in a lazy child coroutine, registered with CompressionExecution under its
 * task id before it starts and unregistered on every exit path.
 */
package com.jalnetra.photo.data

import androidx.work.ListenableWorker
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

@Suppress("UndocumentedPublicFunction")
internal suspend fun VideoCompressionWorker.runNextTask(
    next: VideoCompressionTaskEntity
): ListenableWorker.Result = coroutineScope {
    val execution = async(start = CoroutineStart.LAZY) { compress(next.taskId) }
    CompressionExecution.register(next.taskId, execution)
    try {
        execution.start()
        execution.await()
    } catch (cancelled: CancellationException) {
        // Rethrows if the worker's own scope was cancelled; if only the task was cancelled, the
        // worker reports success.
        coroutineContext.ensureActive()
        ListenableWorker.Result.success()
    } finally {
        CompressionExecution.unregister(next.taskId, execution)
    }
}
