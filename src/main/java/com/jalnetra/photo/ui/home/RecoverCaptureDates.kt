/*
 * Swaps repository-resolved dates into _media when still current and logs recovery counts; errors
 * are swallowed but cancellation propagates.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.domain.MediaItem

import java.util.concurrent.CancellationException

/** 为扫描结果补全拍摄日期；仅当媒体列表仍是扫描时的快照才替换，扫描结果中有缺失日期时记录恢复数量。 */
internal suspend fun MediaViewModel.recoverCaptureDates(
    scanned: List<MediaItem>,
    dateSourceSnapshot: List<MediaItem>,
    scanId: String,
) {
    val start = System.currentTimeMillis()
    val resolved = try {
        repo.resolveCaptureDates(scanned)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return
    }
    try {
        // Identity check: if _media was replaced during resolution, the result is dropped rather
        // than overwriting newer data.
        if (_media.value === dateSourceSnapshot) _media.value = resolved
        // E.g. 10 scanned, 3 undated, 9 dated after resolving: recovered = 9 - 7 = 2.
        val recovered = resolved.count { it.dateTaken > 0L } - scanned.count { it.dateTaken > 0L }
        if (scanned.none { it.dateTaken <= 0L }) return
        AppLogger.event("Scan", "capture_dates", "success", scanId, mapOf(
            "missingBefore" to scanned.count { it.dateTaken <= 0L },
            "recovered" to recovered,
            "durationMs" to (System.currentTimeMillis() - start),
        ))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // 失败时保留已有结果，不影响扫描流程
    }
}
