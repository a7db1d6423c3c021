/*
 * Keeps an app-wide diagnostic log: log() puts timestamped lines in a concurrent queue, and
 * flush() appends them to a file in filesDir, trimming that file once it passes 2 MB. init() must
 * run first. It moves any leftover log into an upload folder, loads or stores the media hash salt,
 * and may append the latest OOM crash report. It then reads how the previous session ended from
 * shared preferences and marks the current one as not yet backgrounded. event() turns structured
 * calls into key=value lines sent through log(), while the media card methods keep a small
 * snapshot list that is replaced whole on each change.
 */
package com.jalnetra.photo

import android.content.Context
import com.jalnetra.photo.data.diagnostics.MemoryDiagnostics
import com.jalnetra.photo.data.diagnostics.UnexpectedForegroundEndStore
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference

object AppLogger {
    private const val LOG_FILE = "app_log.txt"
    private val queue = ConcurrentLinkedQueue<String>()
    private lateinit var file: File
    /**
     * Until init sets this, flush writes nothing and the read methods report no log, so earlier
     * lines just wait in the queue.
     */
    private var initialized = false

    private const val MAX_FILE_SIZE = 2 * 1024 * 1024L   // 最大 2MB
    private const val TAG = "AppLogger"
    private const val UPLOAD_DIR = "diagnostic_queue"
    private const val DIAGNOSTIC_PREFS = "diagnostic_session"
    private const val MEDIA_KEY_SALT = "media_key_salt"
    /**
     * Made once per process and used in the session start line and in the names of rotated upload
     * files.
     */
    private val sessionId = UUID.randomUUID().toString().take(8)
    private val currentScreen = AtomicReference("unknown")
    private val appState = AtomicReference("created")
    private val activeMediaCards = AtomicReference<List<DiagnosticMediaCard>>(emptyList())
    /**
     * Starts random, but init swaps in the stored salt, so media keys stay the same across
     * launches only after init.
     */
    @Volatile private var mediaKeySalt = UUID.randomUUID().toString()

    private lateinit var appContext: Context

    fun init(context: Context) {
        if (initialized) return
        appContext = context.applicationContext
        file = File(context.filesDir, LOG_FILE)
        var recoveredLogForBreadcrumbs: File? = null
        // 启动时将上次会话遗留的日志移入上传队列。
        val uploadDir = File(context.filesDir, UPLOAD_DIR)
        // Only a non-empty leftover file is queued; if rename fails, the log is copied and then
        // truncated so the new session starts empty.
        if (file.exists() && file.length() > 0L) {
            uploadDir.mkdirs()
            // The name starts with the current millis, so sorting by name in pendingUploads puts
            // older files first.
            val recovered = File(uploadDir, "${System.currentTimeMillis()}_recovered.log")
            if (!file.renameTo(recovered)) {
                runCatching {
                    file.copyTo(recovered, overwrite = false)
                    file.writeText("")
                }
            }
            recoveredLogForBreadcrumbs = recovered
        }
        appContext.getSharedPreferences(DIAGNOSTIC_PREFS, Context.MODE_PRIVATE).also { prefs ->
            val savedSalt = prefs.getString(MEDIA_KEY_SALT, null)
            if (!savedSalt.isNullOrBlank()) {
                mediaKeySalt = savedSalt
            } else {
                // commit writes synchronously, so the new salt is stored before any later mediaKey
                // call depends on it.
                prefs.edit().putString(MEDIA_KEY_SALT, mediaKeySalt).commit()
            }
        }
        // This runs before initialized is set, so the crash report goes straight into the
        // recovered file rather than through the queue.
        attachLatestOomReport(context, uploadDir, recoveredLogForBreadcrumbs)
        initialized = true
        log("Session", "start id=$sessionId")

        val sessionPrefs = appContext.getSharedPreferences(DIAGNOSTIC_PREFS, Context.MODE_PRIVATE)
        // The default of true means a first launch, with nothing stored yet, is reported as
        // background_or_normal.
        val clean = sessionPrefs.getBoolean("clean_background", true)
        val previousScreen = sessionPrefs.getString("last_screen", "unknown")
        event(
            "Session",
            "previous_session",
            phase = "snapshot",
            fields = mapOf(
                "termination" to if (clean) "background_or_normal" else "unexpected_foreground_end",
                "lastScreen" to previousScreen,
            ),
        )
        // The previous session's values are read here, before the edit below overwrites them.
        UnexpectedForegroundEndStore.recordPreviousSession(
            context = context,
            previousCleanBackground = clean,
            lastScreen = previousScreen,
            recoveredLog = recoveredLogForBreadcrumbs,
            previousStartedAt = sessionPrefs.getLong("session_started_at", 0L),
            previousPid = sessionPrefs.getInt("session_pid", 0),
        )
        // Only updateAppState("background") sets the flag back to true, so a process that dies
        // while not backgrounded is reported next launch as unexpected_foreground_end.
        sessionPrefs.edit()
            .putBoolean("clean_background", false)
            .putLong("session_started_at", System.currentTimeMillis())
            .putInt("session_pid", android.os.Process.myPid())
            .commit()
        MemoryDiagnostics.start()
    }

    fun log(tag: String, message: String) {
        // SimpleDateFormat is not thread-safe, so a new instance per call lets log run from any
        // thread.
        val time = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date())
        queue.add("[$time] $tag: $message")
        // Lines are written in batches of five; fewer stay in memory until the next flush, read or
        // rotation.
        if (queue.size >= 5) {
            flush()
        }
    }

    @Synchronized
    fun flush() {
        if (!initialized || queue.isEmpty()) return
        try {
            // 截断：文件超过 2MB 时，保留最近 500 行
            if (file.exists() && file.length() > MAX_FILE_SIZE) {
                val lastLines = file.readLines().takeLast(500)
                file.writeText(lastLines.joinToString("\n") + "\n")
            }
            // FileWriter opens the file in append mode, and the queue is drained until it is
            // empty, including lines added during the write.
            PrintWriter(FileWriter(file, true)).use { writer ->
                while (queue.isNotEmpty()) {
                    writer.println(queue.poll())
                }
            }
        } catch (e: Exception) {
            // 忽略写入失败，避免递归记录日志
        }
    }

    fun readRecent(lines: Int): String {
        flush()
        // flush runs first, so lines still queued are part of what is read.
        if (!initialized || !file.exists()) return "(无日志)"
        return try {
            val allLines = file.readLines()
            val recent = allLines.takeLast(lines)
            recent.joinToString("\n")
        } catch (e: Exception) {
            "(读取日志失败: ${e.message})"
        }
    }

    fun readAll(): String {
        flush()
        if (!initialized) return "(无日志)"
        return if (file.exists()) file.readText() else "(无日志)"
    }

    /**
     * Deletes the live log and every file in the upload folder, including recovered logs not yet
     * sent.
     */
    fun clear() {
        queue.clear()
        if (initialized && file.exists()) file.delete()
        if (initialized) {
            File(file.parentFile, UPLOAD_DIR).listFiles()?.forEach(File::delete)
        }
    }

    fun getFile(): File? = if (initialized && file.exists()) file else null

    fun diagnosticSessionId(): String = sessionId

    @Synchronized
    fun rotateForUpload(context: Context): File? {
        flush()
        // Returns null when there is nothing to send, so callers must handle that case.
        if (!initialized || !file.exists() || file.length() == 0L) return null
        val queueDir = File(context.filesDir, UPLOAD_DIR).apply { mkdirs() }
        // Files are named millis_sessionId.log, with the same rename-then-copy fallback that init
        // uses.
        val rotated = File(queueDir, "${System.currentTimeMillis()}_$sessionId.log")
        if (file.renameTo(rotated)) return rotated
        return runCatching {
            file.copyTo(rotated, overwrite = false)
            file.writeText("")
            rotated
        }.getOrNull()
    }

    fun event(
        tag: String? = null,
        action: String? = null,
        phase: String? = null,
        actionId: String? = null,
        fields: Map<String, Any?> = emptyMap(),
        // Call sites name the same parts in other words; each lands in the part above.
        domain: String? = null, category: String? = null, module: String? = null, scope: String? = null,
        event: String? = null, outcome: String? = null, status: String? = null, result: String? = null,
        correlationId: String? = null, trace: String? = null, operationId: String? = null,
        metadata: Map<String, Any?>? = null, details: Map<String, Any?>? = null, data: Map<String, Any?>? = null,
        params: Map<String, Any?>? = null, values: Map<String, Any?>? = null,
        attributes: Map<String, Any?>? = null, attrs: Map<String, Any?>? = null, context: Map<String, Any?>? = null,
    ) {
        // For each part, the first non-null alias in this order wins; a missing tag or action
        // becomes an empty string.
        val tag = tag ?: domain ?: category ?: module ?: scope ?: ""
        // With both action and event named, event is the phase (MainActivity's session snapshot).
        val phase = phase ?: outcome ?: status ?: result ?: event.takeIf { action != null }
        val action = action ?: event ?: ""
        val actionId = actionId ?: correlationId ?: trace ?: operationId
        // The first non-null alias map fully replaces fields; maps are never merged.
        val fields = metadata ?: details ?: data ?: params ?: values ?: attributes ?: attrs ?: context ?: fields
        // The insertion order puts event, phase and actionId first; a field named "event"
        // overwrites the action value in the same spot.
        val pairs = linkedMapOf<String, Any?>("event" to action)
        phase?.let { pairs["phase"] = it }
        actionId?.let { pairs["actionId"] = it }
        pairs.putAll(fields)
        log(tag, pairs.entries.joinToString(" ") { (key, value) ->
            "$key=${encode(value)}"
        })
    }

    fun newActionId(prefix: String): String =
        "$prefix-${UUID.randomUUID().toString().take(8)}"

    fun updateScreen(screen: String) {
        currentScreen.set(screen)
        if (initialized) {
            appContext.getSharedPreferences(DIAGNOSTIC_PREFS, Context.MODE_PRIVATE)
                .edit().putString("last_screen", screen).apply()
        }
    }

    fun updateAppState(state: String) {
        appState.set(state)
        if (initialized) {
            appContext.getSharedPreferences(DIAGNOSTIC_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("clean_background", state == "background").apply()
        }
    }

    fun currentAppState(): String = appState.get()

    fun currentScreen(): String = currentScreen.get()

    fun mediaKey(uri: android.net.Uri): String = mediaKey(uri.toString())

    /**
     * Hashes "salt|uri" with SHA-256 and keeps the first 8 bytes as 16 lowercase hex characters,
     * so raw URIs never reach the log.
     */
    fun mediaKey(uri: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest("$mediaKeySalt|$uri".toByteArray(Charsets.UTF_8))
        return buildString(16) {
            bytes.take(8).forEach { byte ->
                val value = byte.toInt() and 0xff
                append("0123456789abcdef"[value ushr 4])
                append("0123456789abcdef"[value and 0x0f])
            }
        }
    }

    @Synchronized
    fun setActiveMediaCards(cards: List<DiagnosticMediaCard>) {
        // If two earlier cards share a mediaKey, associateBy keeps the last one.
        val existing = activeMediaCards.get().associateBy { it.mediaKey }
        // Only the three cards with the lowest cardIndex are kept.
        activeMediaCards.set(cards.sortedBy { it.cardIndex }.take(3).map { requested ->
            val previous = existing[requested.mediaKey]
            // Earlier decode data is carried over only if its decodedTargetPx (null counts as 0)
            // is no larger than the new request. For example, a card decoded at 1080 and now
            // requested at 540 starts fresh; at 1080, its missing decode fields are filled from
            // before.
            if (previous == null || (previous.decodedTargetPx ?: 0) > requested.requestedTargetPx) {
                requested
            } else {
                requested.copy(
                    decodedTargetPx = requested.decodedTargetPx ?: previous.decodedTargetPx,
                    decodedWidth = requested.decodedWidth ?: previous.decodedWidth,
                    decodedHeight = requested.decodedHeight ?: previous.decodedHeight,
                    byteCount = requested.byteCount ?: previous.byteCount,
                )
            }
        })
    }

    @Synchronized
    fun recordDecodedMedia(
        mediaKey: String,
        targetPx: Int,
        decodedWidth: Int,
        decodedHeight: Int,
        byteCount: Int,
    ) {
        val cards = activeMediaCards.get()
        // Decodes for media that are not on an active card are ignored.
        if (cards.none { it.mediaKey == mediaKey }) return
        val updated = cards.map {
            // A decode is recorded only if targetPx lies between the card's decodedTargetPx (or 0)
            // and requestedTargetPx. With a request of 1080, 720 is recorded, a later 360 is
            // ignored, and 1440 is always ignored.
            if (it.mediaKey != mediaKey ||
                targetPx > it.requestedTargetPx ||
                targetPx < (it.decodedTargetPx ?: 0)
            ) {
                it
            } else {
                it.copy(
                    decodedTargetPx = targetPx,
                    decodedWidth = decodedWidth,
                    decodedHeight = decodedHeight,
                    byteCount = byteCount,
                )
            }
        }
        activeMediaCards.set(updated)
    }

    @Synchronized
    fun clearActiveMediaCards() {
        activeMediaCards.set(emptyList())
    }

    /**
     * The list is always replaced and never changed in place, so this snapshot stays consistent
     * without locking.
     */
    fun snapshotActiveMediaCards(): List<DiagnosticMediaCard> = activeMediaCards.get()

    fun heapSnapshot(): Map<String, Long> {
        val runtime = Runtime.getRuntime()
        return mapOf(
            "heapUsedMb" to (runtime.totalMemory() - runtime.freeMemory()) / 1_048_576,
            "heapCommittedMb" to runtime.totalMemory() / 1_048_576,
            "heapMaxMb" to runtime.maxMemory() / 1_048_576,
            "nativeHeapAllocatedMb" to android.os.Debug.getNativeHeapAllocatedSize() / 1_048_576,
        )
    }

    fun diagnosticContext(): Map<String, Any?> = mapOf(
        "screen" to currentScreen.get(),
        "appState" to appState.get(),
        "activeMediaCount" to activeMediaCards.get().size,
    )

    private fun encode(value: Any?): String {
        if (value == null) return "null"
        val text = value.toString()
        // Whitespace runs become underscores and '=' becomes ':', so a line still splits cleanly
        // into key=value tokens; each value is cut to 240 characters.
        return text.replace(Regex("\\s+"), "_").replace('=', ':').take(240)
    }

    /**
     * Only .log files are returned, oldest first by the millis prefix in their names.
     */
    fun pendingUploads(context: Context): List<File> =
        File(context.filesDir, UPLOAD_DIR).listFiles().orEmpty()
            .filter { it.isFile && it.extension == "log" }
            .sortedBy { it.name }

    /**
     * Appends the newest crash report to the upload queue when it contains an OutOfMemoryError.
     * The crash report file itself is left in place.
     * The marker is written only after the complete report has been copied.
     */
    private fun attachLatestOomReport(
        context: Context,
        uploadDir: File,
        recoveredLog: File?,
    ) {
        runCatching {
            // An empty or missing crash folder ends the attachment here.
            val latestReport = File(context.filesDir, "crash").listFiles().orEmpty()
                .filter { it.isFile }
                .maxByOrNull { it.lastModified() }
                ?: return
            // Name, size and modified time identify the report, so the same report is not attached
            // again on every launch.
            val signature = "${latestReport.name}:${latestReport.length()}:${latestReport.lastModified()}"
            val prefs = context.getSharedPreferences("diagnostic_crash_attachment", Context.MODE_PRIVATE)
            if (prefs.getString("last_oom_attachment", null) == signature) return
            val containsOom = latestReport.useLines { lines ->
                lines.any { "OutOfMemoryError" in it }
            }
            if (!containsOom) return

            uploadDir.mkdirs()
            // The report is appended to this launch's recovered log if there is one, otherwise to
            // a new file in the upload folder.
            val sink = recoveredLog
                ?: File(uploadDir, "${System.currentTimeMillis()}_recovered.log")
            PrintWriter(FileWriter(sink, true)).use { writer ->
                writer.println()
                writer.println("CrashRecovery: event=oom_report phase=recovered bytes=${latestReport.length()}")
                latestReport.forEachLine { writer.println("CrashReport: $it") }
                writer.println("CrashRecovery: event=oom_report phase=end")
            }
            // If copying fails partway, the marker stays unset and the next launch tries again,
            // which may append the report a second time.
            prefs.edit().putString("last_oom_attachment", signature).apply()
        }.onFailure {
            // Attachment is best-effort. Do not interfere with diagnostic initialization.
        }
    }
}
