/*
 * Decides at startup whether the previous process ended unexpectedly in the foreground and, if so,
 * writes a plain-text report into a queue directory under filesDir. recordPreviousSession looks up
 * the platform exit record for the previous pid and start time. It skips an exit it has already
 * handled, using a SharedPreferences key, and only logs low-memory exits that are not crash-like.
 * Clean backgrounds and sessions that already left a Java crash file get no report. pendingFiles
 * lists the queued reports, and reportWithAnrTrace adds the system ANR thread trace to an ANR
 * report when asked, saving it back only once a trace was read.
 */
package com.jalnetra.photo.data.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.AtomicFile
import com.jalnetra.photo.AppLogger
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UnexpectedForegroundEndStore {
    private const val QUEUE_DIR = "unexpected_exit_queue"
    private const val JAVA_CRASH_DIR = "crash"
    /**
     * Number of lines kept from the end of the recovered log for the report.
     */
    private const val LOG_TAIL_LINES = 120

    fun recordPreviousSession(
        context: Context,
        previousCleanBackground: Boolean,
        lastScreen: String?,
        recoveredLog: File?,
        previousStartedAt: Long = 0L,
        previousPid: Int = 0
    ) {
        val now = System.currentTimeMillis()
        // With no matching exit record, nothing is logged, queued or marked, even for a session
        // that did not end in a clean background.
        val exit = readLastProcessExit(
            context = context,
            previousPid = previousPid,
            previousStartedAt = previousStartedAt,
            now = now
        ) ?: return
        val deduplicationPrefs = context.getSharedPreferences("unexpected_exit_dedup", Context.MODE_PRIVATE)
        // One key per exit, for example pid 1234 exiting at 5000 gives "1234:5000"; matching the
        // stored key means this exit was handled on an earlier launch.
        val exitKey = "${exit.pid}:${exit.timestamp}"
        if (deduplicationPrefs.getString("last_exit", null) == exitKey) return
        // Low-memory exits that are not crash-like are logged and marked as handled whatever
        // previousCleanBackground says.
        if (exit.reason == ApplicationExitInfo.REASON_LOW_MEMORY &&
            !UnexpectedForegroundEndReport.isCrashLikeExit(exit)
        ) {
            AppLogger.event(
                domain = "Session",
                event = "process_exit",
                result = "diagnostic",
                attrs = mapOf(
                    "classification" to "non_foreground_low_memory",
                    "lastScreen" to lastScreen.orEmpty().ifBlank { "unknown" },
                    "exit" to exit.summary,
                    "exitTimestamp" to exit.timestamp,
                    "exitPid" to exit.pid,
                    "previousCleanBackground" to previousCleanBackground
                )
            )
            deduplicationPrefs.edit().putString("last_exit", exitKey).apply()
            return
        }
        if (previousCleanBackground) return
        // A Java crash file written during the previous session means the crash was already recorded.
        val previousCrashFiles = File(context.filesDir, JAVA_CRASH_DIR).listFiles()
        // listFiles returns null when the directory is missing, and comparing with true then
        // counts as no crash file; only files modified between the previous start time and now
        // count.
        if (previousCrashFiles?.any {
                it.isFile && it.lastModified() >= previousStartedAt && it.lastModified() <= now
            } == true
        ) {
            return
        }
        val screen = lastScreen.orEmpty().ifBlank { "unknown" }
        val exitSummary = exit.summary
        // Both flags are passed as false because those cases already returned above.
        if (!UnexpectedForegroundEndReport.shouldQueue(
                previousCleanBackground = false,
                hasJavaCrashFile = false,
                lastExit = exit
            )
        ) {
            AppLogger.event(
                domain = "Session",
                event = "unexpected_exit_alert",
                result = "skipped",
                attrs = mapOf(
                    "lastScreen" to screen,
                    "exit" to exitSummary,
                    "hasRecoveredLog" to (recoveredLog != null)
                )
            )
            return
        }

        try {
            val sourceMetadata = readSourceVersion(recoveredLog)
            val exitTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA)
                .format(Date(exit.timestamp))
            val report = UnexpectedForegroundEndReport.buildReport(
                timeText = exitTime,
                lastScreen = screen,
                recoveredLogTail = readTail(recoveredLog),
                exitSummary = exitSummary,
                sourceAppVersion = sourceMetadata.sourceAppVersion,
                sourceVersionCode = sourceMetadata.sourceVersionCode
            )
            val queueDir = File(context.filesDir, QUEUE_DIR).apply { mkdirs() }
            // The pid and timestamp in the name are parsed back by reportWithAnrTrace to find the
            // matching exit record.
            CrashReportFiles.writeAtomically(File(queueDir, "unexpected_${exit.pid}_${exit.timestamp}.txt")) {
                it.writeText(report)
            }
            // commit runs only after the file is written, so if building or writing throws, the
            // key stays unset and the next launch tries the same exit again.
            deduplicationPrefs.edit().putString("last_exit", exitKey).commit()
            AppLogger.event(
                domain = "Session",
                event = "unexpected_exit_alert",
                result = "queued",
                attrs = mapOf(
                    "lastScreen" to screen,
                    "exit" to exitSummary,
                    "hasRecoveredLog" to (recoveredLog != null)
                )
            )
        } catch (_: Throwable) {
            // 非致命提醒写入失败时忽略。
        }
    }

    /**
     * Names are sorted as strings, so the order follows pid digits lexically, not by time.
     */
    fun pendingFiles(context: Context): List<File> =
        File(context.filesDir, QUEUE_DIR).listFiles()
            ?.filter { it.isFile && it.extension == "txt" }
            ?.sortedBy { it.name }
            .orEmpty()

    suspend fun reportWithAnrTrace(context: Context, file: File): String = withContext(Dispatchers.IO) {
        val base = file.readText()
        // Reports that are not ANRs, or that already have the trace section, come back unchanged,
        // so repeated calls after a saved trace do no more work.
        if (!base.contains("exit=reason=ANR_") ||
            base.contains("----- 系统ANR线程堆栈 -----")
        ) {
            return@withContext base
        }
        // For example "unexpected_42_9000.txt" gives pid 42 and timestamp 9000; any other name
        // leaves both null and selects the fallback text.
        val match = Regex("""unexpected_(\d+)_(\d+)\.txt""").matchEntire(file.name)
        val pid = match?.groupValues?.get(1)?.toIntOrNull()
        val timestamp = match?.groupValues?.get(2)?.toLongOrNull()
        val trace = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && pid != null && timestamp != null) {
            AnrTraceReader.read {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Only a record with the same pid, the exact timestamp and the ANR reason supplies
                // the trace stream.
                activityManager.getHistoricalProcessExitReasons(null, pid, 16)
                    .firstOrNull {
                        it.pid == pid &&
                            it.timestamp == timestamp &&
                            it.reason == ApplicationExitInfo.REASON_ANR
                    }
                    ?.traceInputStream
            }
        } else {
            "无法关联系统退出记录，未读取其他会话堆栈"
        }
        val section = "----- 系统ANR线程堆栈 -----\n$trace\n\n"
        // The trace goes before the recent-log heading when there is one, otherwise at the end.
        val updated = if (base.contains("----- 近期操作日志 -----")) {
            base.replace("----- 近期操作日志 -----", section + "----- 近期操作日志 -----")
        } else {
            base + "\n" + section
        }
        // Text with these prefixes, such as the fallback message above, is not saved, so a later
        // call can try again; the caller still receives the updated text.
        if (!trace.startsWith("系统") && !trace.startsWith("ANR线程") && !trace.startsWith("无法")) {
            runCatching {
                // AtomicFile writes to a separate file and swaps it in on finishWrite, while
                // failWrite drops the partial write and leaves the old report intact.
                val atomic = AtomicFile(file)
                var output: FileOutputStream? = null
                try {
                    output = atomic.startWrite()
                    output.write(updated.toByteArray(Charsets.UTF_8))
                    atomic.finishWrite(output)
                } catch (_: Exception) {
                    atomic.failWrite(output)
                }
            }
        }
        updated
    }

    private fun readLastProcessExit(
        context: Context,
        previousPid: Int,
        previousStartedAt: Long,
        now: Long
    ): UnexpectedForegroundEndReport.ProcessExitSnapshot? {
        // Exit records need Android R or newer, and a non-positive pid or start time means nothing
        // is known about the previous session.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
            previousPid <= 0 ||
            previousStartedAt <= 0L
        ) return null
        return runCatching {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val exits = activityManager.getHistoricalProcessExitReasons(null, previousPid, 8)
            // Takes the first of up to eight records for that pid whose timestamp falls between
            // the previous start and now, then keeps it only if matchesSession also accepts it.
            exits
                .firstOrNull { it.pid == previousPid && it.timestamp >= previousStartedAt && it.timestamp <= now }
                ?.let {
                    UnexpectedForegroundEndReport.ProcessExitSnapshot(
                        reason = it.reason,
                        status = it.status,
                        importance = it.importance,
                        description = it.description,
                        timestamp = it.timestamp,
                        pid = it.pid
                    )
                }
                ?.takeIf {
                    UnexpectedForegroundEndReport.matchesSession(it, previousStartedAt, previousPid, now)
                }
        }.getOrNull()
    }

    /**
     * Only the first 80 lines are read, as the header from which the source version is resolved; a
     * missing or unreadable file yields empty metadata.
     */
    private fun readSourceVersion(file: File?): DiagnosticLogMetadata {
        if (file == null || !file.exists()) return DiagnosticLogMetadata(null, null)
        return try {
            val header = file.bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.take(80).joinToString(separator = "\n")
            }
            DiagnosticLogMetadata.resolve(header, "recovered", "", 0)
        } catch (_: Exception) {
            DiagnosticLogMetadata(null, null)
        }
    }

    private fun readTail(file: File?): String {
        if (file == null || !file.exists()) return ""
        return try {
            // The whole file is read before the last lines are kept; any read error gives an empty
            // tail.
            file.readLines().takeLast(LOG_TAIL_LINES).joinToString(separator = "\n")
        } catch (_: Exception) {
            ""
        }
    }
}
