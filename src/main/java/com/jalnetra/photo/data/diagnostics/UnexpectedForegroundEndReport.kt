/*
 * Decides whether the previous process ended in a crash-like way without a clean background
 * transition, and if so formats a plain-text crash report for it. shouldQueue combines two
 * caller-supplied flags with isCrashLikeExit, which classifies a ProcessExitSnapshot by its reason
 * code. buildReport writes the report, including a synthetic stack line that exceptionType and
 * exceptionMessage later parse back out. matchesSession ties an exit snapshot to a recorded
 * session by pid and time window.
 */
package com.jalnetra.photo.data.diagnostics

/**
 * 记录「进程在前台不可控结束」的格式化异常报告。
 */
object UnexpectedForegroundEndReport {

    const val EXCEPTION_TYPE = "UnexpectedForegroundEndError"

    const val REASON_EXIT_SELF = 1
    const val REASON_SIGNALED = 2
    const val REASON_LOW_MEMORY = 3
    const val REASON_CRASH = 4
    const val REASON_CRASH_NATIVE = 5
    const val REASON_ANR = 6
    const val REASON_INITIALIZATION_FAILURE = 7
    const val REASON_EXCESSIVE_RESOURCE_USAGE = 9
    const val REASON_USER_REQUESTED = 10
    const val REASON_USER_STOPPED = 11
    const val REASON_PACKAGE_UPDATED = 16

    /**
     * Compared against the snapshot's status, not its reason: status 11 counts as crash-like,
     * status 9 does not.
     */
    private val crashSignals = setOf(
        4,  // SIGILL
        5,  // SIGTRAP
        6,  // SIGABRT
        7,  // SIGBUS
        8,  // SIGFPE
        11, // SIGSEGV
        31, // SIGSYS
    )

    /**
     * Upper bound for the LOW_MEMORY check; the range starts at 1, so the default importance 0
     * never qualifies, while 100 or 200 does and 300 does not.
     */
    private const val IMPORTANCE_VISIBLE = 200

    /**
     * 进程退出信息的快照。
     */
    data class ProcessExitSnapshot(
        val reason: Int,
        val status: Int = 0,
        val importance: Int = 0,
        val description: String? = null,
        val timestamp: Long = 0L,
        val pid: Int = 0,
    ) {
        /**
         * Example: reason 4 with a null or blank description gives "reason=CRASH status=0
         * importance=0 description=-".
         */
        val summary: String
            get() = buildString {
                append("reason=")
                append(UnexpectedForegroundEndReport.reasonLabel(reason))
                append(" status=")
                append(status)
                append(" importance=")
                append(importance)
                append(" description=")
                append(description?.takeIf { it.isNotBlank() } ?: "-")
            }
    }

    /**
     * All three conditions must hold, so a clean background transition or an existing Java crash
     * file suppresses the report, and a null lastExit yields false.
     */
    fun shouldQueue(
        previousCleanBackground: Boolean,
        hasJavaCrashFile: Boolean,
        lastExit: ProcessExitSnapshot? = null,
    ): Boolean =
        !previousCleanBackground && !hasJavaCrashFile && isCrashLikeExit(lastExit)

    /**
     * 仅当上一次进程退出为「偏崩溃」原因时返回 true。
     * [REASON_SIGNALED] 只在退出信号属于崩溃类信号时计入。
     */
    fun isCrashLikeExit(lastExit: ProcessExitSnapshot?): Boolean {
        if (lastExit == null) return false
        return when (lastExit.reason) {
            REASON_CRASH,
            REASON_CRASH_NATIVE,
            REASON_ANR,
            REASON_INITIALIZATION_FAILURE,
            REASON_EXCESSIVE_RESOURCE_USAGE -> true

            REASON_LOW_MEMORY -> lastExit.importance in 1..IMPORTANCE_VISIBLE

            REASON_SIGNALED -> lastExit.status in crashSignals

            else -> false
        }
    }

    /**
     * Codes without a named constant still get fixed labels; any other value falls through, e.g.
     * 42 becomes "UNKNOWN_42".
     */
    fun reasonLabel(reason: Int): String = when (reason) {
        REASON_EXIT_SELF -> "EXIT_SELF"
        REASON_SIGNALED -> "SIGNALED"
        REASON_LOW_MEMORY -> "LOW_MEMORY"
        REASON_CRASH -> "CRASH"
        REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        REASON_ANR -> "ANR"
        REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        REASON_USER_REQUESTED -> "USER_REQUESTED"
        REASON_USER_STOPPED -> "USER_STOPPED"
        13 -> "OTHER"
        12 -> "DEPENDENCY_DIED"
        8 -> "PERMISSION_CHANGE"
        14 -> "FREEZER"
        15 -> "PACKAGE_STATE_CHANGE"
        else -> "UNKNOWN_$reason"
    }

    fun buildReport(
        timeText: String,
        lastScreen: String,
        recoveredLogTail: String,
        exitSummary: String = "",
        sourceAppVersion: String? = null,
        sourceVersionCode: Int? = null,
    ): String = buildString {
        appendLine("===== 轻相册崩溃报告 =====")
        appendLine("时间: $timeText")
        appendLine("线程: unknown")
        appendLine("页面: $lastScreen")
        appendLine("App状态: unexpected_foreground_end")
        // The version header line is appended only when crashHeaderLine returns non-null.
        DiagnosticLogMetadata.crashHeaderLine(
            DiagnosticLogMetadata(sourceAppVersion, sourceVersionCode),
        )?.let(::appendLine)
        if (exitSummary.isNotBlank()) appendLine("进程退出: $exitSummary")
        appendLine()
        appendLine("----- 异常堆栈 -----")
        val detail = buildString {
            // The line begins with "UnexpectedForegroundEndError:", so exceptionType reads that
            // name back, unless an earlier line already contains "Exception" or "Error".
            append("UnexpectedForegroundEndError: previous session ended without a clean background transition; lastScreen=")
            append(lastScreen)
            if (exitSummary.isNotBlank()) {
                append("; exit=")
                // Spaces become underscores so the summary reads as one segment on the detail
                // line, e.g. "reason=CRASH status=0" becomes "reason=CRASH_status=0".
                append(exitSummary.replace(' ', '_'))
            }
        }
        appendLine(detail)
        appendLine()
        appendLine("----- 近期操作日志 -----")
        appendLine(recoveredLogTail.ifBlank { "(无日志)" })
    }

    fun exceptionType(report: String): String {
        // Takes the first line containing either word; with no such line the empty string yields
        // "UnknownException".
        val line = report.lineSequence().firstOrNull { it.contains("Exception") || it.contains("Error") }.orEmpty()
        val name = line.substringBefore(':').trim().ifBlank { "UnknownException" }
        // Keeps only the last 200 characters of the name.
        return name.takeLast(200)
    }

    fun exceptionMessage(report: String): String {
        val line = report.lineSequence().firstOrNull { it.contains("Exception") || it.contains("Error") }.orEmpty()
        // Returns an empty string when no line matches or the line has no colon.
        return line.substringAfter(':', "").trim()
    }

    /** 是否属于同一会话的进程退出。 */
    fun matchesSession(
        exit: ProcessExitSnapshot,
        startedAt: Long,
        pid: Int,
        now: Long,
    ): Boolean {
        // A non-positive start time or pid means no session was recorded, so nothing matches.
        if (startedAt <= 0L || pid <= 0) return false
        if (exit.pid != pid) return false
        // The window is inclusive at both ends; if now is before startedAt the range is empty and
        // the result is false.
        return exit.timestamp in startedAt..now
    }
}
