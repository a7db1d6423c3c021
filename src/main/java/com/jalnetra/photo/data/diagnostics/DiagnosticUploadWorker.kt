/*
 * Uploads queued diagnostic log files and unexpected-exit reports in a WorkManager job, but only
 * once the stored onboarding version is at least 2. The companion's enqueue rotates the current
 * log and schedules a delayed unique job, leaving any existing one in place, while resumePending
 * replaces any queued job with an undelayed one when files are still waiting. doWork sends
 * unexpected-exit reports first and then log queue files, deleting each only after the server
 * accepts it, all inside one 25-second timeout. An exception thrown inside the upload try block
 * returns retry, so files not yet deleted are picked up again under exponential backoff.
 */
package com.jalnetra.photo.data.diagnostics

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.data.remote.PhotoApi
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

class DiagnosticUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // Reads the setting once from the flow; later changes do not affect this run.
        val onboardingVersion = SettingsStore(applicationContext).onboardingVersion.first()
        // Skipping returns success rather than retry, so the job is not rescheduled and the files
        // stay on disk for a later enqueue or resumePending.
        if (onboardingVersion < 2) {
            AppLogger.event(
                "DiagnosticUpload",
                "log_upload",
                "skipped",
                metadata = mapOf("reason" to "privacy_not_agreed", "attempt" to runAttemptCount),
            )
            return Result.success()
        }

        val unexpectedExits = UnexpectedForegroundEndStore.pendingFiles(applicationContext)
        val files = AppLogger.pendingUploads(applicationContext)
        if (files.isEmpty() && unexpectedExits.isEmpty()) return Result.success()
        val actionId = AppLogger.newActionId("upload")
        val startedAt = System.currentTimeMillis()
        // Minutes since the oldest pending file changed, using integer division: a file last
        // modified 125 seconds ago gives 2; with no files the value is 0.
        val oldestAgeMinutes = (files + unexpectedExits)
            .minOfOrNull { it.lastModified() }
            ?.let { (System.currentTimeMillis() - it) / 60_000 }
            ?: 0L
        AppLogger.event(
            "DiagnosticUpload",
            "log_upload",
            "start",
            actionId,
            mapOf(
                "pendingFiles" to files.size,
                "pendingUnexpectedExits" to unexpectedExits.size,
                "oldestAgeMinutes" to oldestAgeMinutes.coerceAtLeast(0L),
                "attempt" to runAttemptCount,
            ),
        )
        try {
            // One timeout covers both loops together; files already sent and deleted before it
            // expires stay deleted.
            withTimeout(UPLOAD_TIMEOUT_MS) {
                unexpectedExits.forEach { file ->
                    val report = UnexpectedForegroundEndStore.reportWithAnrTrace(applicationContext, file)
                    val sanitized = DiagnosticSanitizer.sanitizeLog(report)
                    // A report that sanitizes to blank is quarantined instead of sent, and
                    // return@forEach moves on to the next file without failing the run.
                    if (sanitized.isBlank()) {
                        // The size is captured before quarantine, since the file may be moved.
                        val bytes = file.length()
                        CrashReportFiles.quarantineBlank(
                            file = file,
                            onInvalid = { _, reason, relocated ->
                                AppLogger.event(
                                    "CrashReport",
                                    "report_read",
                                    "skipped",
                                    metadata = mapOf(
                                        "reason" to reason,
                                        "bytes" to bytes,
                                        "detectedAt" to System.currentTimeMillis(),
                                        "isolated" to relocated,
                                    ),
                                )
                            },
                        )
                        return@forEach
                    }
                    // Only text after the marker becomes log lines; without the marker the empty
                    // default yields an empty list after the blank filter.
                    val logLines = sanitized
                        .substringAfter("----- 近期操作日志 -----", "")
                        .lineSequence()
                        .filter { it.isNotBlank() }
                        .toList()
                    // error() throws IllegalStateException with the stage as its message, which
                    // the IllegalStateException handler records; deletion happens only after
                    // acceptance.
                    val submission = PhotoApi.submitCrash(applicationContext, sanitized, logLines)
                    if (!submission.accepted) error("server_rejected_unexpected_exit")
                    if (!file.delete()) error("delete_unexpected_exit")
                    AppLogger.event(
                        "Session",
                        "unexpected_exit_alert",
                        "success",
                        actionId,
                        mapOf("bytes" to sanitized.length),
                    )
                }
                files.forEach { file ->
                    val reportId = file.nameWithoutExtension.substringAfterLast('_')
                    val sanitized = DiagnosticSanitizer.sanitizeLog(file.readText())
                    // The version recorded in the log is resolved with the current app version
                    // values passed alongside.
                    val sourceMetadata = DiagnosticLogMetadata.resolve(
                        log = sanitized,
                        sessionId = reportId,
                        currentAppVersion = "1.1.2",
                        currentVersionCode = 17,
                    )
                    val submission = PhotoApi.submitDiagnostics(
                        context = applicationContext,
                        sessionId = reportId,
                        log = sanitized,
                        sourceAppVersion = sourceMetadata.sourceAppVersion,
                        sourceVersionCode = sourceMetadata.sourceVersionCode,
                    )
                    if (!submission.accepted) error("server_rejected")
                    if (!file.delete()) error("delete_queue_file")
                }
            }
            AppLogger.event(
                "DiagnosticUpload",
                "log_upload",
                "success",
                actionId,
                mapOf(
                    "uploaded" to files.size,
                    "unexpectedExits" to unexpectedExits.size,
                    "durationMs" to System.currentTimeMillis() - startedAt,
                    "attempt" to runAttemptCount,
                ),
            )
            return Result.success()
        } catch (e: TimeoutCancellationException) {
            AppLogger.event(
                "DiagnosticUpload",
                "log_upload",
                "failure",
                actionId,
                mapOf(
                    "stage" to "request",
                    "durationMs" to System.currentTimeMillis() - startedAt,
                    "attempt" to runAttemptCount,
                    "error" to "TimeoutCancellationException",
                    "message" to "upload_timed_out",
                ),
            )
            return Result.retry()
        } catch (e: IllegalStateException) {
            // The upload loop reports the failing stage as the exception message.
            AppLogger.event(
                "DiagnosticUpload",
                "log_upload",
                "failure",
                actionId,
                mapOf(
                    "stage" to (e.message ?: "rejected"),
                    "attempt" to runAttemptCount,
                ),
            )
            return Result.retry()
        } catch (e: Exception) {
            // Catches any other exception, such as I/O errors from reading a file, recording its
            // class name and message.
            AppLogger.event(
                "DiagnosticUpload",
                "log_upload",
                "failure",
                actionId,
                mapOf(
                    "stage" to "request",
                    "durationMs" to System.currentTimeMillis() - startedAt,
                    "attempt" to runAttemptCount,
                    "error" to e::class.java.simpleName,
                    "message" to e.message,
                ),
            )
            return Result.retry()
        }
    }

    companion object {
        const val UNIQUE_WORK = "diagnostic-log-upload"
        /**
         * Applies to the whole upload pass, not to each file.
         */
        private const val UPLOAD_TIMEOUT_MS = 25_000L
        private const val BACKGROUND_DELAY_MINUTES = 15L

        /**
         * The enqueue event is logged even when nothing is scheduled; a null result from
         * rotateForUpload ends the call before any work is queued.
         */
        fun enqueue(context: Context, reason: String) {
            AppLogger.event("DiagnosticUpload", "enqueue", "success", metadata = mapOf("reason" to reason))
            AppLogger.rotateForUpload(context) ?: return
            // Requires a connected network, waits 15 minutes before the first run, and retries
            // with exponential backoff starting at one minute.
            val request = OneTimeWorkRequestBuilder<DiagnosticUploadWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setInitialDelay(BACKGROUND_DELAY_MINUTES, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
            // KEEP leaves an existing queued or running job alone, so repeated calls do not push
            // its start later.
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }

        /**
         * Unlike enqueue, this does not rotate the current log; it only schedules when
         * already-queued files or unexpected-exit reports exist.
         */
        fun resumePending(context: Context) {
            if (
                AppLogger.pendingUploads(context).isEmpty() &&
                UnexpectedForegroundEndStore.pendingFiles(context).isEmpty()
            ) {
                return
            }
            // No initial delay, so the job runs as soon as a network is connected.
            val request = OneTimeWorkRequestBuilder<DiagnosticUploadWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
            // REPLACE cancels any existing job under the same name, including one still waiting
            // out enqueue's 15-minute delay.
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }

    }
}
