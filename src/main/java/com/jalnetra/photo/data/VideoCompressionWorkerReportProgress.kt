/*
 * Flushes the shared AppLogger buffer for any suspending caller.
 */
package com.jalnetra.photo.data

import com.jalnetra.photo.AppLogger

/** 刷新日志缓冲。 */
internal suspend fun reportProgressFlush() {
    AppLogger.flush()
}
