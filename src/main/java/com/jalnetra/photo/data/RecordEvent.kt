/*
 * Unlocks an achievement event by id through a new repository, logging any failure instead of
 * throwing.
 */
package com.jalnetra.photo.data

import android.content.Context
import com.jalnetra.photo.AppLogger

private suspend fun recordEvent(appContext: Context, id: String) {
    runCatching { AchievementRepository(appContext).unlockEvent(id) }
        .onFailure { AppLogger.log("Achievement", "记录成就事件失败: ${it.message}") }
}
