/*
 * Records archived URIs through a new achievement repository, logging any failure instead of
 * throwing it.
 */
package com.jalnetra.photo.data

import android.content.Context
import com.jalnetra.photo.AppLogger

internal suspend fun recordArchived(appContext: Context, uris: List<String>) {
    runCatching { AchievementRepository(appContext).archived(uris) }
        .onFailure { AppLogger.log("Achievement", "记录归纳失败: ${it.message}") }
}
