/*
 * Transcodes a source video to H.264 and AAC, scaled to a target height, and suspends until
 * ExportListener resumes the coroutine. Shared references let the listener, the cancellation
 * handler and the final cleanup reach the progress job and the transformer created inside the
 * suspend block. A success, a failure or a cancellation first logs observation data, then stops
 * polling and shuts the transformer down on the main thread. Only after that is any captured
 * failure rethrown.
 */
package com.jalnetra.photo.data

import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import com.jalnetra.photo.AppLogger
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Transformer 导出（转码）：按目标高度缩放并编码为 H.264 / AAC，
 * 结束后记录观测数据，并在主线程停止导出。
 */
internal suspend fun VideoCompressionWorker.exportEncode(
    taskId: String,
    output: File,
    source: Uri,
    targetHeight: Int,
    sourceName: String,
    estimatedOutputSize: Long,
) {
    // These holders are written inside the suspend block and read afterwards and by
    // ExportListener.
    val progressJob = Ref.ObjectRef<Job?>()
    val activeTransformer = Ref.ObjectRef<Transformer?>()
    val observation = CompressionProgressObservation(SystemClock.elapsedRealtime())
    var failure: Throwable? = null
    try {
        suspendCancellableCoroutine<Unit> { continuation ->
            val editedItem = EditedMediaItem.Builder(MediaItem.fromUri(source))
                .setEffects(
                    Effects(
                        listOf(), // no audio processors
                        listOf(Presentation.createForHeight(targetHeight)),
                    )
                )
                .build()
            val transformer = Transformer.Builder(applicationContext)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(
                    ExportListener(
                        taskId = taskId,
                        progressJob = progressJob,
                        continuation = continuation,
                    )
                )
                .build()
            activeTransformer.element = transformer
            // Cancellation only stops polling here. The transformer itself is cancelled in the
            // cleanup block below.
            continuation.invokeOnCancellation {
                progressJob.element?.cancel()
            }
            transformer.start(editedItem, output.absolutePath)
            // Polling is launched after start, so the listener may fire while progressJob is still
            // null. In that case the cleanup block cancels the job.
            progressJob.element = CoroutineScope(continuation.context).launch {
                reportExportProgress(
                    transformer = transformer,
                    taskId = taskId,
                    sourceName = sourceName,
                    outputFile = output,
                    totalBytes = estimatedOutputSize,
                    observation = observation,
                    continuation = continuation,
                )
            }
        }
    } catch (throwable: Throwable) {
        // Holding the failure instead of throwing lets observation logging and shutdown still run
        // on errors and cancellation.
        failure = throwable
    }
    // finalBytes is read now and is 0 if the output file was never created.
    AppLogger.event(
        "Compression",
        "encode_observation",
        "finished",
        "cmp-${taskId.take(8)}",
        observation.fields(SystemClock.elapsedRealtime()) + mapOf(
            "appState" to AppLogger.currentAppState(),
            "finalBytes" to output.length(),
        ),
    )
    // 取消进度任务并等待它退出，然后在主线程停止导出。
    // NonCancellable 确保协程被取消时清理仍能完成。
    withContext(NonCancellable + Dispatchers.Main) {
        progressJob.element?.cancel()
        progressJob.element?.join()
        // The stop step also runs after a successful export. Errors passed to its third callback
        // are recorded as encoder_shutdown diagnostics and are not thrown.
        activeTransformer.element?.let { transformer ->
            VideoCompressionCancel.stopExport(
                {},
                { transformer.cancel() },
                { error ->
                    CompressionDiagnostics.failure("cmp-${taskId.take(8)}", "encoder_shutdown", error)
                },
            )
        }
    }
    // Rethrows the original failure, including a CancellationException, so the caller still sees
    // cancellation.
    failure?.let { activeFailure -> throw activeFailure }
}
