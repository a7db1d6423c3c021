/*
 * Installs a process-wide default handler for uncaught exceptions. On the first crash it writes a
 * timestamped report file in a crash folder under the app's files directory and records structured
 * events through AppLogger. It then passes the throwable to the handler that was installed before
 * it, or kills the process if there was none. `install` must run before any crash handling or file
 * query, because `context` is set only there. An `OutOfMemoryError` takes a leaner path: a
 * reserved buffer is released and the report is streamed to disk instead of being built as a
 * string.
 */
package com.jalnetra.photo

import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import android.util.Log

import com.jalnetra.photo.data.diagnostics.CrashReportFiles

import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 全局崩溃捕获处理器。
 *
 * 捕获未处理的异常 → 生成详细的崩溃报告 → 同时写入崩溃日志文件和 AppLogger。
 */
object CrashHandler : Thread.UncaughtExceptionHandler {

    private const val TAG = "CrashHandler"
    private const val CRASH_DIR = "crash"

    /**
     * Accessing this before `install` throws. During `uncaughtException` that failure is caught by
     * the outer try, so delegation still happens.
     */
    private lateinit var context: Context
    private var previousHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * This flag is set on the first crash and never reset. Any later uncaught exception, including
     * one raised on another thread while a report is being written, skips reporting and goes
     * straight to delegation.
     */
    private val handlingCrash = AtomicBoolean(false)
    /**
     * This 128 KiB buffer exists only to be dropped on `OutOfMemoryError`. Releasing it gives the
     * collector something to reclaim so the report can still be written.
     */
    private var emergencyMemory: ByteArray? = ByteArray(128 * 1024)

    /** 安装崩溃捕获器 */
    @Synchronized
    fun install(ctx: Context) {
        context = ctx.applicationContext
        val currentHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The early return stops `previousHandler` from pointing back at this object, which would
        // make delegation call itself. `context` has already been refreshed by this point.
        if (currentHandler === this) return
        previousHandler = currentHandler
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // Only the caller that flips the flag from false to true writes a report. A re-entrant or
        // concurrent crash skips straight to the fallback.
        if (!handlingCrash.compareAndSet(false, true)) {
            delegateOrTerminate(t, e)
            return
        }
        if (e is OutOfMemoryError) emergencyMemory = null
        try {
            // 生成崩溃时间戳
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date())

            // 生成崩溃报告文件（独立于 AppLogger，即使 AppLogger 也崩溃了也能读到）
            val crashDir = File(context.filesDir, CRASH_DIR).apply { mkdirs() }
            // The timestamp has one-second resolution, and the file name is built from it.
            val crashFile = File(crashDir, "crash_${timestamp}.txt")
            // The low-memory branch avoids the AppLogger event maps and the large report string
            // that `buildReport` would allocate.
            if (e is OutOfMemoryError) {
                CrashReportFiles.writeAtomically(crashFile) { output ->
                    writeLowMemoryReport(output, t, e)
                }
            } else {

            // 同时写入 AppLogger
            AppLogger.event(
                "CRASH",
                "uncaught_exception",
                "failure",
                fields = AppLogger.diagnosticContext() + mapOf(
                    "type" to e::class.java.simpleName,
                    "thread" to t.name,
                    "uptimeMs" to SystemClock.elapsedRealtime(),
                    "message" to e.message,
                )
            )
            // The media snapshot is logged before the stack frames. `take(40)` caps how many frame
            // events a deep stack can produce.
            logActiveMediaSnapshot()
            e.stackTrace.take(40).forEachIndexed { index, frame ->
                AppLogger.event("CrashStack", "stack_frame", fields = mapOf("index" to index, "frame" to frame))
            }
            // Flushing here happens before `buildReport`, so the recent-log section of the report
            // is read only after the crash events have been flushed.
            AppLogger.flush()

            // 写入详细的崩溃文件
            val report = buildReport(t, e)
            CrashReportFiles.writeAtomically(crashFile) { output -> output.writeText(report) }
            }
        } catch (logError: Throwable) {
            // Catching `Throwable` means any failure while reporting still reaches
            // `delegateOrTerminate`. `Log.e` is skipped for `OutOfMemoryError` to avoid allocating
            // more.
            if (logError !is OutOfMemoryError) Log.e(TAG, "写入崩溃日志失败", logError)
        }

        delegateOrTerminate(t, e)
    }

    /**
     * Lines go straight to the file through `PrintWriter`, with no intermediate string. Sizes use
     * integer division: 200,000,000 bytes divided by 1024 twice gives 190 MB. `Debug.getPss`
     * reports KiB, so it is divided only once.
     */
    private fun writeLowMemoryReport(output: File, t: Thread, e: OutOfMemoryError) {
        val runtime = Runtime.getRuntime()
        val usedMemory = runtime.totalMemory() - runtime.freeMemory()
        PrintWriter(output).use { writer ->
            writer.println("===== 轻相册崩溃报告 =====")
            writer.println("时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date())}")
            writer.println("线程: ${t.name}")
            writer.println("页面: ${AppLogger.currentScreen()}")
            writer.println("App状态: ${AppLogger.currentAppState()}")
            writer.println()
            writer.println("----- 设备信息 -----")
            writer.println("品牌: ${Build.BRAND}")
            writer.println("型号: ${Build.MODEL}")
            writer.println("系统: Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            writer.println("应用版本: $appVersion")
            writer.println("Java堆已用: ${usedMemory / 1024 / 1024} MB")
            writer.println("Java堆已提交: ${runtime.totalMemory() / 1024 / 1024} MB")
            writer.println("Java堆上限: ${runtime.maxMemory() / 1024 / 1024} MB")
            writer.println("Native堆已用: ${Debug.getNativeHeapAllocatedSize() / 1024 / 1024} MB")
            writer.println("进程PSS: ${Debug.getPss() / 1024} MB")
            writeActiveMediaSnapshot(writer)
            writer.println()
            writer.println("----- 异常堆栈 -----")
            e.printStackTrace(writer)
            writer.println()
            writer.println("----- 近期操作日志 -----")
            writer.println("为避免 OOM 时再次分配大量内存，近期操作日志保留在独立日志文件中。")
            // `PrintWriter` swallows I/O errors, so `checkError` turns a failed write into an
            // `IOException` that propagates out of this block.
            if (writer.checkError()) throw IOException("Crash report write failed")
        }
        // This flush is wrapped in `runCatching`, so a failing logger does not turn an
        // already-written report into an error.
        runCatching { AppLogger.flush() }
    }

    /**
     * Each active card produces two events, one for source dimensions and one for decoded
     * dimensions. `runCatching` keeps a failure here from stopping the stack-frame logging and the
     * report.
     */
    private fun logActiveMediaSnapshot() {
        runCatching {
            AppLogger.snapshotActiveMediaCards().forEach { card ->
                AppLogger.event(
                    "CrashMedia", "active_card", "source", fields = linkedMapOf(
                        "mediaKey" to card.mediaKey,
                        "cardIndex" to card.cardIndex,
                        "width" to card.sourceWidth,
                        "height" to card.sourceHeight,
                        "sizeBytes" to card.sizeBytes,
                        "targetPx" to card.requestedTargetPx,
                    )
                )
                AppLogger.event(
                    "CrashMedia", "active_card", "decoded", fields = linkedMapOf(
                        "mediaKey" to card.mediaKey,
                        "cardIndex" to card.cardIndex,
                        "targetPx" to card.decodedTargetPx,
                        "decodedWidth" to card.decodedWidth,
                        "decodedHeight" to card.decodedHeight,
                        "byteCount" to card.byteCount,
                    )
                )
            }
        }
    }

    private fun writeActiveMediaSnapshot(writer: PrintWriter) {
        runCatching {
            val activeCards = AppLogger.snapshotActiveMediaCards()
            // Because `runCatching` is inline, this `return` exits the whole method. When there
            // are no cards, no section header is written.
            if (activeCards.isEmpty()) return
            writer.println()
            writer.println("----- 活跃媒体卡片 -----")
            activeCards.forEach { card ->
                writer.print("CrashMedia source mediaKey=")
                writer.print(card.mediaKey)
                writer.print(" cardIndex=")
                writer.print(card.cardIndex)
                writer.print(" width=")
                writer.print(card.sourceWidth)
                writer.print(" height=")
                writer.print(card.sourceHeight)
                writer.print(" sizeBytes=")
                writer.print(card.sizeBytes)
                writer.print(" targetPx=")
                writer.println(card.requestedTargetPx)
                writer.print("CrashMedia decoded mediaKey=")
                writer.print(card.mediaKey)
                writer.print(" cardIndex=")
                writer.print(card.cardIndex)
                writer.print(" targetPx=")
                writer.print(card.decodedTargetPx)
                writer.print(" decodedWidth=")
                writer.print(card.decodedWidth)
                writer.print(" decodedHeight=")
                writer.print(card.decodedHeight)
                writer.print(" byteCount=")
                writer.println(card.byteCount)
            }
        }
    }

    /**
     * The previous handler gets the exception when it exists and is not this object. Otherwise
     * `killProcess` ends the process, and `exitProcess(10)` only runs if control returns from it.
     */
    private fun delegateOrTerminate(thread: Thread, throwable: Throwable) {
        val fallback = previousHandler
        if (fallback != null && fallback !== this) {
            fallback.uncaughtException(thread, throwable)
        } else {
            android.os.Process.killProcess(android.os.Process.myPid())
            kotlin.system.exitProcess(10)
        }
    }

    /**
     * The whole report is built in memory. It appends the full stack trace and the result of
     * `AppLogger.readRecent(100)`, so its size grows with both.
     */
    private fun buildReport(t: Thread, e: Throwable): String = buildString {
        appendLine("===== 轻相册崩溃报告 =====")
        appendLine("时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date())}")
        appendLine("线程: ${t.name}")
        appendLine()
        appendLine("----- 设备信息 -----")
        appendLine("品牌: ${Build.BRAND}")
        appendLine("型号: ${Build.MODEL}")
        appendLine("系统: Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        appendLine("应用版本: $appVersion")
        appendLine()
        appendLine("----- 异常堆栈 -----")
        val sw = StringWriter()
        e.printStackTrace(PrintWriter(sw))
        appendLine(sw.toString())
        appendLine()
        appendLine("----- 近期操作日志 -----")
        appendLine(AppLogger.readRecent(100))
    }

    /**
     * The version string is recomputed on every access. Any exception yields "unknown", including
     * the uninitialized-property error when `install` has not run.
     */
    private val appVersion: String
        get() = try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            "${pi.versionName} (${pi.longVersionCode})"
        } catch (e: Exception) {
            "unknown"
        }

    /** 获取所有崩溃文件 */
    fun getCrashFiles(): List<File> = CrashReportFiles.reports(File(context.filesDir, CRASH_DIR))

    /**
     * Picking the report is left to `CrashReportFiles.readLatest`. Its callback receives a file, a
     * reason and a quarantined flag, and logs them as a skipped `report_read` event together with
     * the file length and the current time.
     */
    fun readLatestValidReport(): String? = CrashReportFiles.readLatest(getCrashFiles()) { source, reason, quarantined ->
        AppLogger.event(
            "CrashReport",
            "report_read",
            "skipped",
            fields = mapOf(
                "reason" to reason,
                "bytes" to source.length(),
                "detectedAt" to System.currentTimeMillis(),
                "isolated" to quarantined,
            )
        )
    }

    /** 清除所有崩溃文件 */
    fun clearCrashFiles() {
        // This removes the crash directory itself as well as its files. The next crash recreates
        // it through `mkdirs`.
        File(context.filesDir, CRASH_DIR).deleteRecursively()
    }
}
