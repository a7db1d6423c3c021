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

    @Query("SELECT * FROM video_compression_tasks WHERE id = :taskId")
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

    @Query("DELETE FROM video_compression_tasks WHERE id = :taskId")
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
     * Only non-terminal tasks are failed. COMPLETE, FAILED and CANCELED rows keep their status and
     * message.
     */
    @Query("UPDATE video_compression_tasks SET status = 'FAILED', errorMessage = :error, updatedAt = :updatedAt WHERE mediaUri IN (:uris) AND status NOT IN ('COMPLETE', 'FAILED', 'CANCELED')")
    suspend fun failTasksWithMissingSources(uris: List<String>, error: String, updatedAt: Long)

    @Query("SELECT mediaUri FROM video_compression_tasks WHERE status NOT IN ('COMPLETE', 'FAILED', 'CANCELED') ORDER BY updatedAt DESC")
    suspend fun activeTaskSourceUris(): List<String>

    /**
     * Order is IN_PROGRESS, then PAUSED, then PENDING, then every other status. Within each group,
     * the most recently updated comes first.
     */
    @Query("SELECT * FROM video_compression_tasks ORDER BY CASE status WHEN 'IN_PROGRESS' THEN 0 WHEN 'PAUSED' THEN 1 WHEN 'PENDING' THEN 2 ELSE 3 END, updatedAt DESC")
    fun observeTasks(): Flow<List<VideoCompressionTaskEntity>>

    @Query("UPDATE video_compression_tasks SET status=:status, progress=:progress, actualOutputSize=:actualOutputSize, outputUri=:outputUri, errorMessage=:error, updatedAt=:updatedAt WHERE id=:taskId")
    suspend fun updateTask(taskId: String, status: String, progress: Int, actualOutputSize: Long = 0L, outputUri: String = "", error: String = "", updatedAt: Long = System.currentTimeMillis())

    /**
     * Resets only FAILED or CANCELED tasks to PENDING. It refuses when the newest history row for
     * the same source is marked unavailable. With no history row, COALESCE treats the source as
     * available. A result of 0 means nothing was retried.
     */
    @Query("UPDATE video_compression_tasks SET status='PENDING', progress=0, workerToken='', errorMessage='正在等待重试', updatedAt=:now WHERE id=:id AND status IN ('FAILED','CANCELED') AND COALESCE((SELECT sourceAvailable FROM compression_history WHERE compression_history.mediaUri = video_compression_tasks.mediaUri ORDER BY createdAt DESC LIMIT 1), 1) = 1")
    suspend fun retryTask(id: String, now: Long): Int

    /**
     * Returns 0 when the task is no longer IN_PROGRESS, so late progress updates are dropped.
     */
    @Query("UPDATE video_compression_tasks SET progress=:progress, updatedAt=:now WHERE id=:id AND status='IN_PROGRESS'")
    suspend fun progressTask(id: String, progress: Int, now: Long = System.currentTimeMillis()): Int

    /**
     * Records the output before completion, and only from IN_PROGRESS. completeTask later accepts
     * only a row in this OUTPUT_JOURNALED state.
     */
    @Query("UPDATE video_compression_tasks SET actualOutputSize=:size, outputUri=:uri, status='OUTPUT_JOURNALED', progress=97, errorMessage='正在保存媒体', updatedAt=:now WHERE id=:id AND status='IN_PROGRESS'")
    suspend fun journalOutput(id: String, uri: String, size: Long, now: Long = System.currentTimeMillis()): Int

    @Query("UPDATE video_compression_tasks SET status=:status, errorMessage=:error, updatedAt=:now WHERE id=:id AND status='IN_PROGRESS'")
    suspend fun transitionTask(id: String, status: String, error: String, now: Long = System.currentTimeMillis()): Int

    /**
     * Completes only a journaled task whose stored outputUri equals uri. A result of 0 means the
     * state or URI did not match.
     */
    @Query("UPDATE video_compression_tasks SET status='COMPLETE', progress=100, actualOutputSize=:size, outputUri=:uri, errorMessage=:message, updatedAt=:now WHERE id=:id AND status='OUTPUT_JOURNALED' AND outputUri=:uri")
    suspend fun completeTask(id: String, uri: String, size: Long, message: String = "", now: Long = System.currentTimeMillis()): Int

    /**
     * IN_PROGRESS tasks are not cancelled here. Only PENDING or PAUSED rows change, and 0 is
     * returned otherwise.
     */
    @Query("UPDATE video_compression_tasks SET status='CANCELED', errorMessage='已取消', updatedAt=:now WHERE id=:id AND status IN ('PENDING', 'PAUSED')")
    suspend fun cancelTask(id: String, now: Long): Int

    @Query("UPDATE video_compression_tasks SET outputUri='', actualOutputSize=0 WHERE id=:id")
    suspend fun clearPendingOutput(id: String)

    @Query("SELECT COUNT(*) FROM video_compression_tasks")
    suspend fun taskCount(): Int

    /**
     * Oldest pending task first, so tasks run in creation order.
     */
    @Query("SELECT * FROM video_compression_tasks WHERE status = 'PENDING' ORDER BY createdAt ASC LIMIT 1")
    suspend fun nextPendingTask(): VideoCompressionTaskEntity?

    @Query("SELECT * FROM video_compression_tasks WHERE outputUri != '' AND status IN ('PENDING', 'IN_PROGRESS', 'OUTPUT_JOURNALED')")
    suspend fun unfinishedOutputs(): List<VideoCompressionTaskEntity>

    /**
     * FAILED tasks are kept so they can still be retried.
     */
    @Query("DELETE FROM video_compression_tasks WHERE status IN ('COMPLETE', 'CANCELED')")
    suspend fun removeFinishedTasks()
}
