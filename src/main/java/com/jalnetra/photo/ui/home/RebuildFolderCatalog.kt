/*
 * Refreshes photo and video folder trees concurrently after an optional debounce, then logs the
 * refresh duration.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.PublicMediaFolderTreeStore
import com.jalnetra.photo.domain.MediaType

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 防抖后并行刷新照片和视频的文件夹树，单项失败被忽略，完成后记录耗时。 */
internal suspend fun rebuildFolderCatalog(debounceMs: Long, reason: String) {
    // Zero or negative values skip the wait.
    if (debounceMs > 0) delay(debounceMs)
    val start = System.currentTimeMillis()
    // coroutineScope returns only after both launches end, so the duration, measured after the
    // delay, covers both refreshes.
    coroutineScope {
        launch { runCatching { PublicMediaFolderTreeStore.get(MediaType.PHOTO, refresh = true) } }
        launch { runCatching { PublicMediaFolderTreeStore.get(MediaType.VIDEO, refresh = true) } }
    }
    AppLogger.event("Scan", "folder_catalog", "refreshed", fields = mapOf(
        "reason" to reason,
        "durationMs" to (System.currentTimeMillis() - start),
    ))
}
