/*
 * Keeps video compression tasks in CompressionDao and runs them through WorkManager. Both the
 * dispatch request and the recovery request carry no input, so VideoCompressionWorker has to read
 * its queued rows from the database. enqueue and retry write task rows and then schedule dispatch
 * work. cancel updates the row and then signals CompressionExecution. The two cleanup methods
 * delete MediaStore outputs through the ContentResolver before they drop the matching rows. A
 * Mutex in the companion object serialises enqueue, retry and removeCompletedTasks.
 */
package com.jalnetra.photo.data

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.local.CompressionDao
import com.jalnetra.photo.data.local.CompressionHistoryEntity
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.domain.MediaItem
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 视频压缩队列的持久化入口。用户入队的是压缩快照，而不是当时筛选结果的引用。
 * WorkManager 只持有一个无参数 Worker 请求；已在队列中的源 URI 不会重复入队。
 */
class VideoCompressionRepository(
    private val context: Context,
    private val compressionDao: CompressionDao,
) {
    val tasks = compressionDao.observeTasks()
    val history = compressionDao.observeAll()

    suspend fun enqueue(items: List<MediaItem>, profile: CompressionProfile?) = submissionMutex.withLock {
        // The active URIs are read while the lock is held. Together with distinctBy, this creates
        // at most one task per source. For example, items [a, a, b] with b already active insert
        // only a.
        val activeUris = compressionDao.activeTaskSourceUris().toSet()
        items.distinctBy(MediaItem::uri)
            .filter { it.uri.toString() !in activeUris }
            .forEach { item ->
                val selectedProfile = profile ?: CompressionProfile.BALANCED
                // The random UUID is the row key, and its first 8 characters become the log
                // correlation id.
                val taskId = UUID.randomUUID().toString()
                val createdAt = System.currentTimeMillis()
                // Each row starts as QUEUED with progress 0 and the same value for createdAt and
                // updatedAt. The profile derives the target height and the size estimate from the
                // item.
                compressionDao.upsertTask(
                    VideoCompressionTaskEntity(
                        taskId = taskId,
                        sourceUri = item.uri.toString(),
                        sourceName = item.name,
                        sourceSize = item.size,
                        sourceDateModified = item.dateModified,
                        profile = selectedProfile.name,
                        targetHeight = selectedProfile.targetHeightFor(item),
                        status = "QUEUED",
                        progress = 0,
                        estimatedOutputSize = selectedProfile.estimateOutputSize(item),
                        createdAt = createdAt,
                        updatedAt = createdAt,
                    )
                )
                AppLogger.event(
                    domain = "Compression",
                    action = "enqueue",
                    status = "success",
                    correlationId = "cmp-${taskId.take(8)}",
                    details = mapOf(
                        "taskId" to taskId.take(8),
                        "profile" to selectedProfile.name,
                        "sourceSize" to item.size,
                        "estimatedOutputSize" to selectedProfile.estimateOutputSize(item),
                    ),
                )
            }
        // This runs even when every item was filtered out. APPEND_OR_REPLACE adds the request
        // behind any unfinished dispatch work.
        schedule(context)
    }

    suspend fun cancel(taskId: String) {
        val changed = compressionDao.cancelTask(taskId, System.currentTimeMillis())
        // A zero count means the DAO changed no row, so nothing is signalled and nothing is
        // logged.
        if (changed == 0) return
        CompressionExecution.cancel(taskId)
        AppLogger.event(
            domain = "Compression",
            action = "cancel_request",
            status = "success",
            correlationId = "cmp-${taskId.take(8)}",
        )
    }

    suspend fun retry(taskId: String): Unit = submissionMutex.withLock {
        // A task that is still executing is left untouched.
        if (CompressionExecution.isRunning(taskId)) return

        // Scheduling and logging happen only when the DAO reports that a row changed.
        val changed = compressionDao.retryTask(taskId, System.currentTimeMillis())
        if (changed != 0) {
            schedule(context)
            AppLogger.event(
                domain = "Compression",
                action = "retry",
                status = "queued",
                correlationId = "cmp-${taskId.take(8)}",
            )
        }
    }

    suspend fun recoverPending() {
        // Recovery work is enqueued only when a pending task exists. KEEP leaves an existing
        // recovery request in place instead of adding another.
        if (compressionDao.nextPendingTask() == null) return

        WorkManager.getInstance(context).enqueueUniqueWork(
            RECOVERY_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<VideoCompressionWorker>().build(),
        )
    }

    /**
     * Runs on the IO dispatcher while holding the lock. For each idle task with an unfinished
     * output, it tries to remove the file and then drops the finished tasks.
     */
    suspend fun removeCompletedTasks(): Unit = withContext(Dispatchers.IO) { submissionMutex.withLock {
        compressionDao.unfinishedOutputs().forEach { task ->
            if (CompressionExecution.isRunning(task.taskId)) return@forEach
            // Any exception from parsing, deleting or querying is swallowed for that task alone.
            // Its pending output stays recorded and the loop moves on.
            runCatching {
                val outputUri = Uri.parse(task.outputUri)
                val resolver = context.contentResolver
                val deleted = resolver.delete(outputUri, null, null) > 0
                // 删除失败时，仅当输出已不存在才清除记录
                if (!deleted) {
                    // A null cursor leaves the record in place, because the state of the output is
                    // unknown.
                    val stillExists = resolver.query(outputUri, arrayOf(MediaStore.MediaColumns._ID), null, null, null)
                        ?.use { cursor -> cursor.moveToFirst() }
                        ?: return@runCatching
                    if (stillExists) return@runCatching
                }
                // This is reached only when delete removed a row or the query found no row.
                compressionDao.clearPendingOutput(task.taskId)
            }
        }
        // Runs after the loop, whatever happened to individual tasks.
        compressionDao.removeFinishedTasks()
    } }

    suspend fun deleteCompressedOutput(taskId: String): Boolean = withContext(Dispatchers.IO) {
        val task = compressionDao.task(taskId)
        val result = resolveHistory(taskId)
        // The task's output URI is preferred and the history entry's is the fallback. If both are
        // null or blank, the method returns false.
        val rawOutputUri = listOf(task?.outputUri, result?.outputUri).firstOrNull { !it.isNullOrBlank() }
            ?: return@withContext false
        val outputUri = Uri.parse(rawOutputUri) ?: return@withContext false
        // The size passed to AchievementRepository is the task's actual size if it is positive,
        // otherwise the history size, otherwise 0.
        val outputSize = task?.actualOutputSize?.takeIf { it > 0 }
            ?: result?.compressedSize
            ?: 0

        val resolver = context.contentResolver
        val deleted = try {
            resolver.delete(outputUri, null, null) > 0
        } catch (_: SecurityException) {
            false
        } catch (_: IllegalArgumentException) {
            false
        }
        // When delete fails, the output counts as gone only if the query returns an empty cursor.
        // A null cursor or any throwable means it may still exist.
        val gone = deleted || try {
            resolver.query(outputUri, arrayOf(MediaStore.MediaColumns._ID), null, null, null)
                ?.use { cursor -> !cursor.moveToFirst() }
                ?: false
        } catch (_: Throwable) {
            false
        }
        if (!gone) return@withContext false

        // Achievements are credited only when this call removed the file, not when the file was
        // already missing.
        if (deleted) {
            AchievementRepository(context).deleted(
                listOf(outputUri.toString()),
                emptyList(),
                mapOf(outputUri.toString() to outputSize),
            )
        }
        // Each record that exists is removed, so the method returns true even if only one of the
        // two was found.
        task?.let { compressionDao.removeTaskAndHistory(it.taskId) }
        result?.let { compressionDao.removeHistory(it.id) }
        true
    }

    private suspend fun resolveHistory(taskId: String): CompressionHistoryEntity? {
        compressionDao.historyForTask(taskId)?.let { return it }
        // Falls back to ids of the form "history-<number>". For example, "history-42" looks up 42,
        // while "history-x" or "abc" returns null.
        val historyId = taskId.removePrefix("history-").takeIf { taskId.startsWith("history-") }
            ?.toLongOrNull()
            ?: return null
        return compressionDao.historyById(historyId)
    }

    companion object {
        /**
         * Because it lives in the companion object, every repository instance in the process
         * shares this lock.
         */
        private val submissionMutex = Mutex()

        private const val WORK_NAME = "video_compression_dispatch_v2"
        private const val RECOVERY_WORK_NAME = "video_compression_recovery_v2"

        fun schedule(context: Context) {
            // A request is appended behind unfinished work under WORK_NAME. If that work failed or
            // was cancelled, the chain is replaced instead.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequestBuilder<VideoCompressionWorker>().build(),
            )
        }
    }
}
