package com.jalnetra.photo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface CompressionDao {
    @Query("SELECT * FROM compression_history ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<CompressionHistoryEntity>>

    /**
     * COALESCE yields 0 on an empty table instead of null. A row whose output grew adds a negative
     * amount.
     */
    @Query("SELECT COALESCE(SUM(originalSize - compressedSize), 0) FROM compression_history")
    fun observeTotalSaved(): Flow<Long>

    @Query("SELECT COUNT(*) FROM compression_history")
    suspend fun historyCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: CompressionHistoryEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTask(item: VideoCompressionTaskEntity)

    @Query("SELECT DISTINCT mediaUri FROM compression_history WHERE sourceAvailable = 1")
    suspend fun availableHistorySourceUris(): List<String>

    @Query("SELECT * FROM video_compression_task WHERE taskId = :taskId")
    suspend fun task(taskId: String): VideoCompressionTaskEntity?

    @Query("SELECT * FROM compression_history WHERE id = :id")
    suspend fun historyById(id: Long): CompressionHistoryEntity?

    @Query("SELECT * FROM compression_history WHERE taskId = :taskId ORDER BY createdAt DESC LIMIT 1")
    suspend fun historyForTask(taskId: String): CompressionHistoryEntity?

    @Query("SELECT * FROM compression_history WHERE mediaUri = :uri ORDER BY createdAt DESC")
    suspend fun historyForSource(uri: String): List<CompressionHistoryEntity>

    @Query("DELETE FROM compression_history WHERE id = :id")
    suspend fun removeHistory(id: Long)

    @Query("DELETE FROM compression_history WHERE taskId = :taskId")
    suspend fun removeHistoryForTask(taskId: String)

    @Query("DELETE FROM video_compression_task WHERE taskId = :taskId")
    suspend fun removeTask(taskId: String)

    /**
     * Both deletes commit together. History rows for the task go first, then the task row.
     */
    @Transaction
    suspend fun removeTaskAndHistory(taskId: String) {
        removeHistoryForTask(taskId)
        removeTask(taskId)
    }

    @Query("UPDATE compression_history SET sourceAvailable = 0 WHERE mediaUri IN (:uris)")
    suspend fun markHistorySourcesUnavailable(uris: List<String>)

    /**
     * Only non-terminal tasks are failed. COMPLETE, FAILED and CANCELLED rows keep their status and
     * message.
     */
    @Query("UPDATE video_compression_task SET status = 'FAILED', error = :error, updatedAt = :updatedAt WHERE sourceUri IN (:uris) AND status NOT IN ('COMPLETE', 'FAILED', 'CANCELLED')")
    suspend fun failTasksWithMissingSources(uris: List<String>, error: String, updatedAt: Long)

    @Query("SELECT sourceUri FROM video_compression_task WHERE status NOT IN ('COMPLETE', 'FAILED', 'CANCELLED') ORDER BY updatedAt DESC")
    suspend fun activeTaskSourceUris(): List<String>

    /**
     * Order is RUNNING, then PAUSED, then QUEUED, then every other status. Within each group,
     * the most recently updated comes first.
     */
    @Query("SELECT * FROM video_compression_task ORDER BY CASE status WHEN 'RUNNING' THEN 0 WHEN 'PAUSED' THEN 1 WHEN 'QUEUED' THEN 2 ELSE 3 END, updatedAt DESC")
    fun observeTasks(): Flow<List<VideoCompressionTaskEntity>>

    @Query("UPDATE video_compression_task SET status=:status, progress=:progress, actualOutputSize=:actualOutputSize, outputUri=:outputUri, error=:error, updatedAt=:updatedAt WHERE taskId=:taskId")
    suspend fun updateTask(taskId: String, status: String, progress: Int, actualOutputSize: Long = 0L, outputUri: String = "", error: String = "", updatedAt: Long = System.currentTimeMillis())

    /**
     * Resets only FAILED or CANCELLED tasks to QUEUED. It refuses when the newest history row for
     * the same source is marked unavailable. With no history row, COALESCE treats the source as
     * available. A result of 0 means nothing was retried.
     */
    @Query("UPDATE video_compression_task SET status='QUEUED', progress=0, error='正在等待重试', updatedAt=:now WHERE taskId=:id AND status IN ('FAILED','CANCELLED') AND COALESCE((SELECT sourceAvailable FROM compression_history WHERE compression_history.mediaUri = video_compression_task.sourceUri ORDER BY createdAt DESC LIMIT 1), 1) = 1")
    suspend fun retryTask(id: String, now: Long): Int

    /**
     * Returns 0 when the task is no longer RUNNING, so late progress updates are dropped.
     */
    @Query("UPDATE video_compression_task SET progress=:progress, updatedAt=:now WHERE taskId=:id AND status='RUNNING'")
    suspend fun progressTask(id: String, progress: Int, now: Long = System.currentTimeMillis()): Int

    /**
     * Records the output before completion, and only from RUNNING. completeTask later accepts
     * only a row in this OUTPUT_JOURNALED state.
     */
    @Query("UPDATE video_compression_task SET actualOutputSize=:size, outputUri=:uri, status='OUTPUT_JOURNALED', progress=97, error='正在保存媒体', updatedAt=:now WHERE taskId=:id AND status='RUNNING'")
    suspend fun journalOutput(id: String, uri: String, size: Long, now: Long = System.currentTimeMillis()): Int

    @Query("UPDATE video_compression_task SET status=:status, error=:error, updatedAt=:now WHERE taskId=:id AND status='RUNNING'")
    suspend fun transitionTask(id: String, status: String, error: String, now: Long = System.currentTimeMillis()): Int

    /**
     * Completes only a journaled task whose stored outputUri equals uri. A result of 0 means the
     * state or URI did not match.
     */
    @Query("UPDATE video_compression_task SET status='COMPLETE', progress=100, actualOutputSize=:size, outputUri=:uri, error=:message, updatedAt=:now WHERE taskId=:id AND status='OUTPUT_JOURNALED' AND outputUri=:uri")
    suspend fun completeTask(id: String, uri: String, size: Long, message: String = "", now: Long = System.currentTimeMillis()): Int

    /**
     * QUEUED, PAUSED or RUNNING rows change (the repository then stops a running export); 0 is
     * returned otherwise.
     */
    @Query("UPDATE video_compression_task SET status='CANCELLED', error='已取消', updatedAt=:now WHERE taskId=:id AND status IN ('QUEUED', 'PAUSED', 'RUNNING')")
    suspend fun cancelTask(id: String, now: Long): Int

    @Query("UPDATE video_compression_task SET outputUri='', actualOutputSize=0 WHERE taskId=:id")
    suspend fun clearPendingOutput(id: String)

    @Query("SELECT COUNT(*) FROM video_compression_task")
    suspend fun taskCount(): Int

    /**
     * Oldest pending task first, so tasks run in creation order.
     */
    @Query("SELECT * FROM video_compression_task WHERE status = 'QUEUED' ORDER BY createdAt ASC LIMIT 1")
    suspend fun nextPendingTask(): VideoCompressionTaskEntity?

    @Query("SELECT * FROM video_compression_task WHERE outputUri != '' AND status IN ('QUEUED', 'RUNNING', 'OUTPUT_JOURNALED')")
    suspend fun unfinishedOutputs(): List<VideoCompressionTaskEntity>

    /**
     * FAILED tasks are kept so they can still be retried.
     */
    @Query("DELETE FROM video_compression_task WHERE status IN ('COMPLETE', 'CANCELLED')")
    suspend fun removeFinishedTasks()
}
