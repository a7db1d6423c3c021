/*
 * Submits user feedback, optionally with sanitized recent log lines and the latest valid crash
 * report. The crash is uploaded first so that its server id can be attached to the feedback. Any
 * exception along the way becomes a failed Result instead of propagating.
 */
package com.jalnetra.photo.data.remote

import android.content.Context
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.CrashHandler
import com.jalnetra.photo.data.diagnostics.DiagnosticSanitizer

/** 客户端反馈门面：拉 AppLogger 日志摘要 + 上一次有效崩溃，与反馈一起提交。 */
object SupportRepository {

    suspend fun submitFeedback(
        context: Context,
        category: String,
        content: String,
        contact: String,
        includeLogs: Boolean,
        includeCrash: Boolean
    ): Result<String> = runCatching {
        AppLogger.flush()
        val logLines = if (includeLogs) {
            DiagnosticSanitizer
                .sanitizeLog(AppLogger.readRecent(400))
                .lines()
                .filter { it.isNotBlank() }
        } else {
            emptyList()
        }
        val latestCrash = if (includeCrash) CrashHandler.readLatestValidReport() else null
        // crashId stays null when includeCrash is false or no valid report exists, and the
        // feedback is then sent without a crash link.
        val crashId = latestCrash?.let {
            PhotoApi.submitCrash(
                context = context,
                report = it,
                operationTrail = if (includeLogs) {
                    // The crash trail reads the most recent 200 entries, separately from the 400
                    // read above for the feedback.
                    DiagnosticSanitizer
                        .sanitizeLog(AppLogger.readRecent(200))
                        .lines()
                        .filter { line -> line.isNotBlank() }
                } else {
                    emptyList()
                }
            ).id
        }
        val result = PhotoApi.submitFeedback(
            context = context,
            type = category,
            content = content,
            contact = contact,
            operationTrail = logLines,
            crashReportId = crashId
        )
        // A rejected submission throws, so runCatching yields a failure, but a crash report
        // uploaded earlier is not withdrawn.
        check(result.accepted) { "服务端未接收反馈" }
        result.id
    }

    suspend fun listFeedback(context: Context): Result<List<RemoteFeedback>> = runCatching {
        PhotoApi.listFeedback(context)
    }
}
