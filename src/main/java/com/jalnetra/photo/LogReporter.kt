/*
 * Takes the latest valid crash report and recent non-blank log lines and submits them through
 * PhotoApi on the IO dispatcher. Every outcome comes back as a ReportResult with a user-facing
 * message. Also checks for stored crash files and clears them together with the logs.
 */
package com.jalnetra.photo

import android.content.Context
import com.jalnetra.photo.data.remote.PhotoApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LogReporter {

    private const val TAG = "LogReporter"

    data class ReportResult(
        val success: Boolean,
        val message: String,
        val reportId: String? = null
    )

    suspend fun report(context: Context): ReportResult = withContext(Dispatchers.IO) {
        try {
            // Flush runs before the reads below, so buffered log entries are written before
            // readRecent reads them.
            AppLogger.flush()
            val report = CrashHandler.readLatestValidReport()
                ?: return@withContext ReportResult(false, "暂无可上报的有效崩溃报告")
            val logs = AppLogger.readRecent(100).lineSequence().filter { it.isNotBlank() }.toList()
            val response = PhotoApi.submitCrash(context, report, logs)
            if (!response.accepted) return@withContext ReportResult(false, "服务端未接收该报告")

            ReportResult(true, "崩溃报告已上报", response.id)
        } catch (e: Exception) {
            AppLogger.log(TAG, "上报失败: ${e.message}")
            ReportResult(false, "上报失败：${e.message ?: "请稍后重试"}")
        }
    }

    fun hasCrashReports(): Boolean {
        return CrashHandler.getCrashFiles().isNotEmpty()
    }

    fun clearAll() {
        CrashHandler.clearCrashFiles()
        AppLogger.clear()
    }
}
