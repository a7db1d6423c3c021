/*
 * Picks the analysis thread priority: background when the app is in the foreground and the photo
 * count is at least 20000, otherwise foreground.
 */
package com.jalnetra.photo.data.similarity

import android.os.Process

/** 大库（2 万+）且应用在前台时降为 THREAD_PRIORITY_BACKGROUND；其余情况使用 THREAD_PRIORITY_FOREGROUND。 */
object LargeLibrary {
    const val PHOTO_THRESHOLD = 20000

    fun backgroundPriorityWhileForeground(appInForeground: Boolean, photoCount: Int): Boolean =
        appInForeground && photoCount >= PHOTO_THRESHOLD

    fun applyAnalysisPriority(appInForeground: Boolean, photoCount: Int) {
        val priority = if (backgroundPriorityWhileForeground(appInForeground, photoCount)) {
            Process.THREAD_PRIORITY_BACKGROUND
        } else {
            Process.THREAD_PRIORITY_FOREGROUND
        }
        // Applies to the calling thread, and any failure from `setThreadPriority` is swallowed.
        runCatching { Process.setThreadPriority(priority) }
    }
}
