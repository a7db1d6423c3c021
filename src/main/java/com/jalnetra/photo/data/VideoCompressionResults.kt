/*
 * Merges compression tasks and history records into one task per source URI, choosing which record
 * shows each source's current state. Tasks, and history with a nonblank output, are each reduced
 * to their newest entry by createdAt, then every source key from either side gets a pick.
 */
package com.jalnetra.photo.data

import com.jalnetra.photo.data.local.CompressionHistoryEntity
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity

object VideoCompressionResults {
    private val liveStatuses = setOf("QUEUED", "RUNNING", "FAILED", "CANCELLED")

    fun latestBySource(
        tasks: List<VideoCompressionTaskEntity>,
        history: List<CompressionHistoryEntity>,
        sourceNames: Map<String, String> = emptyMap()
    ): Map<String, VideoCompressionTaskEntity> {
        val latestTasks = tasks
            .groupBy { it.sourceUri }
            .mapValues { (_, sourceTasks) -> sourceTasks.maxBy { it.createdAt } }

        val latestHistory = history
            .filter { it.outputUri.isNotBlank() }
            .groupBy { it.mediaUri }
            .mapValues { (_, sourceHistory) -> sourceHistory.maxBy { it.createdAt } }

        return (latestTasks.keys + latestHistory.keys).associateWith { sourceUri ->
            val task = latestTasks[sourceUri]
            val completed = latestHistory[sourceUri]
            when {
                // A live or complete task beats history; history is used only when the newest task
                // has some other status or there is no task.
                task?.status in liveStatuses -> task!!
                task?.status == "COMPLETE" -> task!!
                // The name from sourceNames wins, then the task's name, and a blank result falls
                // back inside toCompletedTask.
                completed != null -> completed.toCompletedTask(sourceNames[sourceUri].orEmpty().ifBlank { task?.sourceName.orEmpty() })
                else -> task!!
            }
        }
    }
}
