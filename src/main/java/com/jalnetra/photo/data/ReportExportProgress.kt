/*
 * Runs one progress report for a Transformer export, routing any exception into the waiting
 * continuation rather than throwing it.
 */
package com.jalnetra.photo.data

import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

@Suppress("TooGenericExceptionCaught")
internal suspend fun VideoCompressionWorker.reportExportProgress(
    transformer: Transformer,
    taskId: String,
    sourceName: String,
    outputFile: File,
    totalBytes: Long,
    observation: CompressionProgressObservation,
    continuation: CancellableContinuation<Unit>
) {
    @Suppress("TooGenericExceptionCaught")
    try {
        reportProgress(transformer, taskId, sourceName, outputFile, totalBytes, observation)
    } catch (error: Exception) {
        // Errors reach the continuation only while it is active; after completion or cancellation
        // they are dropped.
        if (continuation.isActive) {
            continuation.resumeWithException(error)
        }
    }
}
