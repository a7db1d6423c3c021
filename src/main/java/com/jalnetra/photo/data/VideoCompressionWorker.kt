/*
 * Drains the video compression queue one task at a time, holding a shared mutex so only one worker
 * runs at once. doWork puts the worker in the foreground for each pending task and hands the task
 * to runNextTask. For each task, compress reads the task row, checks free storage, and encodes on
 * the main thread. It then either keeps the original or publishes the result into MediaStore
 * through a pending row whose URI is journaled on the task. reportProgress polls the transformer
 * and mirrors progress into the task row and the ongoing notification, whose channel and id are
 * fixed in the companion.
 */
package com.jalnetra.photo.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.R
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.CompressionDao
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 视频压缩队列的执行者：逐个取出排队任务，在前台通知下导出（转码），
 * 把进度写回任务行，结果发布到 MediaStore 的 Movies 目录并记入历史。
 */
class VideoCompressionWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    /**
     * All task state (status, progress, error text and the journaled output URI and size) is read
     * and written through this DAO.
     */
    internal val dao: CompressionDao = AppDatabase.getInstance(appContext).compressionDao()

    /**
     * One worker at a time drains the queue; each task runs through runNextTask so a cancel of that
     * task alone ends it without ending the worker.
     */
    override suspend fun doWork(): Result = CompressionExecution.mutex.withLock {
        try {
            // The next task is re-read from the DAO after every run instead of taken from a list,
            // so tasks queued while one is encoding are picked up by the same worker.
            var next = dao.nextPendingTask()
            while (next != null) {
                try {
                    // Progress 0 resets the notification bar and shows the new task's source name
                    // before any encoding starts.
                    setForeground(foregroundInfo(next.sourceName, 0))
                } catch (error: Exception) {
                    // Android 12+ refuses a foreground start from the background: the task waits
                    // in the queue until the app is back (recoverPending).
                    if (!CompressionForegroundPolicy.isStartRestricted(error)) throw error
                    // The task goes back to QUEUED with a waiting message instead of failing, and
                    // the worker returns success, so the run ends without a WorkManager retry.
                    dao.updateTask(next.taskId, "QUEUED", 0, error = CompressionForegroundPolicy.WAITING_MESSAGE)
                    return@withLock Result.success()
                }
                runNextTask(next)
                next = dao.nextPendingTask()
            }
            Result.success()
        } finally {
            // This runs on every exit: the normal end, the early return above, and any thrown
            // error.
            reportProgressFlush()
        }
    }

    /**
     * A missing task row counts as done. Every outcome except cancellation returns success, so
     * failures are recorded on the task row, not in the worker result.
     */
    internal suspend fun compress(taskId: String): Result {
        val task = dao.task(taskId) ?: return Result.success()
        // Log correlation id built from the first eight characters of the task id, e.g.
        // "cmp-1f3a9c20".
        val actionId = "cmp-${taskId.take(8)}"
        // The temporary file is named per task, so two tasks never share it; the finally block
        // deletes it on every path.
        val output = File(applicationContext.cacheDir, "compress-$taskId.mp4")
        dao.updateTask(taskId, "RUNNING", 0)
        try {
            logCompressSource(Uri.parse(task.sourceUri), actionId)
            // The output is first written into the app's own storage, so it needs the estimate plus
            // a reserve there.
            if (availableStorageBytes() < task.estimatedOutputSize + CompressionSafety.RESERVE_BYTES) {
                // Nothing has been written yet at this point, so the task can fail without any
                // cleanup.
                dao.transitionTask(taskId, "FAILED", STORAGE_MESSAGE)
                return Result.success()
            }
            // The encode runs on the main thread, which is also where reportProgress queries the
            // transformer.
            withContext(Dispatchers.Main) {
                exportEncode(taskId, output, Uri.parse(task.sourceUri), task.targetHeight, task.sourceName, task.estimatedOutputSize)
            }
            // When the output is not smaller than the source, an empty URI and size 0 are
            // journaled, so a later cleanupPending finds nothing to remove.
            if (VideoCompressionOutput.keptOriginal(output.length(), task.sourceSize)) {
                dao.journalOutput(taskId, "", 0L)
                finishCompression(task, "", 0L, VideoCompressionOutput.NOT_SMALLER_MESSAGE)
            } else {
                val outputUri = publish(output, task.sourceName, taskId)
                finishCompression(task, outputUri.toString(), output.length(), "")
            }
        } catch (cancelled: CancellationException) {
            // NonCancellable lets the suspending requeue or cleanup finish although this coroutine
            // is already cancelled; the exception is then rethrown so cancellation still
            // propagates.
            withContext(NonCancellable) { requeueOrCleanup(taskId, actionId) }
            throw cancelled
        } catch (error: Exception) {
            CompressionDiagnostics.failure(actionId, "compress", error)
            withContext(NonCancellable) {
                // A cleanup failure is swallowed so that the FAILED status below is still written.
                runCatching { cleanupPending(taskId) }
                dao.updateTask(taskId, "FAILED", 0, error = CompressionFailureMessage.forError(error))
            }
        } finally {
            output.delete()
        }
        return Result.success()
    }

    /** Copies the finished file into Movies through MediaStore; the row is journaled before it is filled. */
    private suspend fun publish(output: File, sourceName: String, taskId: String): Uri {
        val resolver = applicationContext.contentResolver
        val values = ContentValues().apply {
            // For example, "trip.mov" with task id "1f3a9c20-…" becomes "trip_1f3a9c20.mp4"; a
            // name with no dot is kept whole.
            put(MediaStore.MediaColumns.DISPLAY_NAME, "${sourceName.substringBeforeLast('.')}_${taskId.take(8)}.mp4")
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, VideoCompressionOutput.getRelativePath())
            // IS_PENDING stays 1 until the copy has finished, when the update further down clears
            // it.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // A null insert throws, which compress handles as an ordinary failure.
        val uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
            ?: throw IllegalStateException()
        // The journal write must update exactly one row. Otherwise the new MediaStore row is
        // removed, and the thrown CancellationException sends compress down its requeue-or-cleanup
        // path.
        if (dao.journalOutput(taskId, uri.toString(), output.length()) != 1) {
            publishCleanup(resolver, uri, taskId)
            throw CancellationException()
        }
        withContext(Dispatchers.IO) {
            // If the stream cannot be opened or the copy fails, the row is already journaled, so
            // the failure path in compress removes it through cleanupPending.
            resolver.openOutputStream(uri)!!.use { stream -> output.inputStream().use { it.copyTo(stream) } }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        }
        return uri
    }

    /** Removes a journaled MediaStore output that was not completed. */
    internal suspend fun cleanupPending(taskId: String) {
        // A blank URI means nothing was journaled, or that the not-smaller case wrote an empty
        // one.
        val pending = dao.task(taskId)?.outputUri.orEmpty()
        // getOrThrow turns a failed removal into an exception for the caller.
        if (pending.isNotBlank()) publishCleanup(applicationContext.contentResolver, Uri.parse(pending), taskId).getOrThrow()
    }

    /**
     * Polls the transformer on the main thread until cancelled. Where the transformer gives no
     * percentage, the bytes written against the estimated size stand in.
     */
    internal suspend fun reportProgress(
        transformer: Transformer,
        taskId: String,
        sourceName: String,
        outputFile: File,
        totalBytes: Long,
        observation: CompressionProgressObservation,
    ) {
        // One holder is reused for every poll.
        val holder = ProgressHolder()
        var progress = 0
        // The loop only ends when the coroutine is cancelled, so the caller must cancel it once
        // encoding is done.
        while (currentCoroutineContext().isActive) {
            val state = withContext(Dispatchers.Main) { transformer.getProgress(holder) }
            // Fallback example: 30 MB written against a 100 MB estimate reports 30. The estimate
            // is floored at 1 so an estimate of 0 cannot divide by zero.
            val reported = if (state == Transformer.PROGRESS_STATE_AVAILABLE) holder.progress
            else (outputFile.length() * 100 / totalBytes.coerceAtLeast(1L)).toInt()
            // The raw value is passed through encodingProgress together with the last accepted
            // value, and the result is what gets stored.
            val next = CompressionSafety.encodingProgress(reported, progress)
            observation.sample(SystemClock.elapsedRealtime(), next, outputFile.length(), AppLogger.currentAppState())
            // The task row and the notification are written only when the value changes, not on
            // every 500 ms poll.
            if (next != progress) {
                progress = next
                dao.progressTask(taskId, progress)
                // A failed notification update is ignored so that progress polling continues.
                runCatching { setForeground(foregroundInfo(sourceName, progress)) }
            }
            delay(PROGRESS_INTERVAL_MS)
        }
    }

    private fun foregroundInfo(sourceName: String, progress: Int): ForegroundInfo {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, so calling this on every update
            // is harmless.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(sourceName)
            .setProgress(100, progress, false)
            .setOngoing(true)
            .setSilent(true)
            .build()
        // From Android Q on, the foreground info carries the data-sync service type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }

    private companion object {
        const val CHANNEL_ID = "video_compression"
        const val CHANNEL_NAME = "视频压缩"
        /**
         * One fixed id, so each setForeground call replaces the same notification instead of
         * adding another.
         */
        const val NOTIFICATION_ID = 4107
        const val PROGRESS_INTERVAL_MS = 500L
        const val STORAGE_MESSAGE = "存储空间不足，未开始压缩"
    }
}
