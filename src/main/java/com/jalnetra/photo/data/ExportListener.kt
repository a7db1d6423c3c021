/*
 * Connects Transformer export callbacks to a suspended coroutine. On completion or error it logs
 * the outcome under a short tag, cancels the shared progress job and resumes the continuation with
 * success or with the export exception. The progress job is read from a shared reference only when
 * a callback fires, so it can be assigned after the listener is built. The tag is "cmp-" plus the
 * first eight characters of taskId; shorter ids are used whole.
 */
package com.jalnetra.photo.data

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import com.jalnetra.photo.AppLogger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job

/**
 * Transformer 导出回调。
 * 完成时取消进度任务并 resume；出错时记录错误码、取消进度任务并 resumeWithException。
 */
internal class ExportListener(
    private val taskId: String,
    private val progressJob: Ref.ObjectRef<Job?>,
    private val continuation: CancellableContinuation<Unit>,
) : Transformer.Listener {
    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        CompressionDiagnostics.result(
            "cmp-${taskId.take(8)}",
            "success",
            exportResult,
        )
        // Stop progress polling before waking the caller. isActive skips a continuation that was
        // already cancelled or resumed; resuming twice would throw.
        progressJob.element?.cancel()
        if (continuation.isActive) {
            continuation.resume(Unit)
        }
    }

    override fun onError(
        composition: Composition,
        exportResult: ExportResult,
        exportException: ExportException,
    ) {
        CompressionDiagnostics.result(
            "cmp-${taskId.take(8)}",
            "failure",
            exportResult,
        )
        // Only the error path logs a separate event carrying the exception's errorCode.
        AppLogger.event(
            "Compression",
            "export_error",
            "failure",
            "cmp-${taskId.take(8)}",
            mapOf("errorCode" to exportException.errorCode),
        )
        progressJob.element?.cancel()
        if (continuation.isActive) {
            // exportEncode catches this exception and rethrows it after cleanup.
            continuation.resumeWithException(exportException)
        }
    }
}
