/*
 * Deletes a MediaStore entry and clears the task's pending output only when a row was removed.
 * Exceptions are returned as a failed Result.
 */
package com.jalnetra.photo.data

import android.content.ContentResolver
import android.net.Uri

/** 删除已写入的 MediaStore 条目；删除成功后清除该任务的 pending 输出记录。 */
internal suspend fun VideoCompressionWorker.publishCleanup(
    resolver: ContentResolver,
    uri: Uri,
    taskId: String,
): Result<Unit> = runCatching {
    if (resolver.delete(uri, null, null) > 0) {
        dao.clearPendingOutput(taskId)
    }
}
