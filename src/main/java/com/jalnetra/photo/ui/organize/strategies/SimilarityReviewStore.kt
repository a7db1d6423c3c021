/*
 * Persists similarity review drafts, per-group duplicate verdicts and filter settings in two
 * SharedPreferences files, and computes the key that identifies each group. Setters and update
 * change in-memory state at once and queue key changes in ReviewPendingWrites. A conflated channel
 * then wakes a single IO coroutine, which waits 100 ms and, under writerMutex, runs initialize and
 * flushLocked, signalling itself again a second later on IOException. load holds the same mutex
 * and flushes first, so changes queued before the call are committed before reading. isDuplicate
 * compares content hashes and records its verdict both in memory and under a "duplicate:" key.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.domain.MediaItem
import java.security.MessageDigest
import android.content.Context
import com.jalnetra.photo.AppLogger
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lines are sorted before hashing, so member order does not matter, but any change in membership,
 * size or modification time yields a different key.
 */
internal fun similarityReviewKey(group: List<MediaItem>): String =
    reviewSignatureDigest(group.map { "${it.uri}|${it.size}|${it.dateModified}" }.sorted().joinToString("\n"))

/**
 * Produces 64 lowercase hex characters, two per digest byte.
 */
internal fun reviewSignatureDigest(signature: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(signature.toByteArray())
        .joinToString("") { "%02x".format(it) }

/**
 * 独立保存相似分组人工复核和整组重复确认结果。
 */
internal class SimilarityReviewStore private constructor(context: Context) {
    private val prefs by lazy { context.getSharedPreferences("similarity_review_v1", Context.MODE_PRIVATE) }
    private val duplicatePrefs by lazy { context.getSharedPreferences("similarity_duplicates_v1", Context.MODE_PRIVATE) }
    /**
     * Keys keep the "duplicate:" prefix, matching the preference keys they mirror.
     */
    private val duplicateCache = ConcurrentHashMap<String, Boolean>()
    /**
     * Holds prefixed "group:" keys so resetReviews can remove every draft without reading the
     * file.
     */
    private val groupKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val pending = ReviewPendingWrites()
    /**
     * Conflated, so many enqueue calls made while a flush is running collapse into one further
     * wake-up, and each flush drains everything pending.
     */
    private val signals = Channel<Unit>(Channel.CONFLATED)
    private val writerMutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read and written only under writerMutex.
     */
    private var initialized = false
    @Volatile private var savedResume: String? = null
    @Volatile private var savedScore = 0
    @Volatile private var savedDuplicateOnly = false

    init {
        scope.launch {
            for (signal in signals) {
                // Lets changes arriving within 100 ms be committed as one batch.
                delay(100)
                try {
                    writerMutex.withLock {
                        initialize()
                        flushLocked()
                    }
                } catch (error: IOException) {
                    AppLogger.event(
                        "Similarity", "review_persist", "failure",
                        values = mapOf("error" to error.javaClass.simpleName, "pendingKeys" to pending.size()),
                    )
                    // Waits before signalling itself again, so a persistently failing commit
                    // retries once a second instead of spinning.
                    delay(1000)
                    signals.trySend(Unit)
                }
            }
        }
    }

    private fun initialize() {
        // Until this has run, the resume, score and duplicate-only getters return their defaults.
        if (initialized) return
        val all = prefs.all
        val all1 = duplicatePrefs.all
        all1.forEach { (key, value) -> if (value is Boolean) duplicateCache[key] = value }
        // Moves duplicate results still kept in the review preferences into their own file.
        val migratedDuplicates = all.filter { it.key.startsWith("duplicate:") && it.value is Boolean }
        if (migratedDuplicates.isNotEmpty()) {
            val duplicateEditor = duplicatePrefs.edit()
            migratedDuplicates.forEach { (key, value) ->
                val merged = duplicateCache[key] ?: (value as Boolean)
                duplicateCache[key] = merged
                duplicateEditor.putBoolean(key, merged)
            }
            // The new file is committed before legacy keys are removed; if either step throws,
            // initialized stays false, so the whole migration runs again on the next call.
            if (!duplicateEditor.commit()) throw IOException("Duplicate cache migration failed")
            prefs.edit().apply { migratedDuplicates.keys.forEach(::remove); if (!commit()) throw IOException("Legacy cache cleanup failed") }
        }
        // Adds to keys already registered in memory rather than replacing them.
        groupKeys += all.keys.filter { it.startsWith("group:") }
        savedResume = prefs.getString("resume", null)
        savedScore = prefs.getInt("similarity_filter_score", 0).coerceIn(0, 100)
        savedDuplicateOnly = prefs.getBoolean("duplicate_only_filter", false)
        initialized = true
    }

    private fun enqueue(changes: Map<String, Any?>) {
        pending.putAll(changes)
        signals.trySend(Unit)
    }

    /**
     * Callers must hold writerMutex; a batch routes each key to the duplicate file or the review
     * file by its prefix.
     */
    private fun flushLocked() {
        val batch = pending.drain()
        if (batch.isEmpty()) return
        val started = System.currentTimeMillis()
        val edit = prefs.edit()
        val duplicateEdit = duplicatePrefs.edit()
        for ((key, value) in batch) {
            val editor = if (key.startsWith("duplicate:")) duplicateEdit else edit
            // A null value removes the key.
            when (value) {
                null -> editor.remove(key)
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is SimilarityReviewDraft -> editor.putString(key, JSONObject().apply {
                    put("delete", JSONArray(value.deleteUris.toList()))
                    put("excluded", JSONArray(value.excludedUris.toList()))
                    put("members", JSONArray(value.memberUris.toList()))
                    put("confirmed", value.confirmed)
                }.toString())
            }
        }
        // Each file is committed only if the batch touches it, and the non-short-circuit and
        // ensures both commits are attempted even when one fails.
        val committed = (
            batch.keys.all { it.startsWith("duplicate:") } || edit.commit()
        ) and (batch.keys.none { it.startsWith("duplicate:") } || duplicateEdit.commit())
        if (!committed) {
            // The batch goes to pending.retry before throwing, and the writer loop schedules
            // another attempt.
            pending.retry(batch)
            throw IOException("Review persistence failed")
        }
        val runtime = Runtime.getRuntime()
        AppLogger.event(
            "Similarity", "review_persist", "success",
            values = mapOf(
                "changedKeys" to batch.size,
                "pendingKeys" to pending.size(),
                "durationMs" to System.currentTimeMillis() - started,
                "heapUsedMb" to (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024,
            ),
        )
    }

    /**
     * Flushing under the lock first means reads see every change queued before this call.
     */
    suspend fun load(): Map<String, SimilarityReviewDraft> = withContext(Dispatchers.IO) {
        writerMutex.withLock {
            initialize()
            flushLocked()
            val all = prefs.all
            all
                .filterKeys { it.startsWith("group:") }
                // Malformed review JSON only drops its own entry.
                .mapNotNull { (key, value) ->
                    runCatching {
                        val item = JSONObject(value as String)
                        fun set(name: String) = item.optJSONArray(name)?.let { array ->
                            (0 until array.length()).map { array.getString(it) }.toSet()
                        } ?: emptySet()
                        // Returned keys have the "group:" prefix stripped.
                        key.removePrefix("group:") to SimilarityReviewDraft(
                            deleteUris = set("delete"), excludedUris = set("excluded"),
                            confirmed = item.optBoolean("confirmed"), memberUris = set("members"),
                        )
                    }.getOrNull()
                }.toMap()
        }
    }

    fun save(key: String, draft: SimilarityReviewDraft) = saveAll(mapOf(key to draft))
    fun saveAll(values: Map<String, SimilarityReviewDraft>) = update(values, emptySet())

    fun remove(key: String) = update(emptyMap(), setOf(key))

    /**
     * Removals are applied before saves, so a key present in both ends up saved. Removing a group
     * also clears its duplicate verdict, and clears the resume key if it points at that group.
     */
    fun update(values: Map<String, SimilarityReviewDraft>, removed: Set<String>) {
        val changes = mutableMapOf<String, Any?>()
        removed.forEach { key ->
            groupKeys -= "group:$key"
            duplicateCache -= "duplicate:$key"
            changes["group:$key"] = null
            changes["duplicate:$key"] = null
            if (savedResume == key) {
                savedResume = null
                changes["resume"] = null
            }
        }
        values.forEach { (key, draft) ->
            groupKeys += "group:$key"
            changes["group:$key"] = draft
        }
        if (changes.isNotEmpty()) enqueue(changes)
    }

    var resumeKey: String?
        get() = savedResume
        set(value) { savedResume = value; enqueue(mapOf("resume" to value)) }
    var similarityFilterScore: Int
        get() = savedScore
        set(value) { savedScore = value.coerceIn(0, 100); enqueue(mapOf("similarity_filter_score" to savedScore)) }
    var duplicateOnlyFilter: Boolean
        get() = savedDuplicateOnly
        set(value) { savedDuplicateOnly = value; enqueue(mapOf("duplicate_only_filter" to value)) }
    /**
     * Clears drafts and the resume key only; duplicate verdicts and filter settings stay.
     */
    fun resetReviews() {
        val changes = groupKeys.associateWith { null as Any? }.toMutableMap()
        groupKeys.clear(); savedResume = null; changes["resume"] = null
        enqueue(changes)
    }

    suspend fun isDuplicate(context: Context, key: String, group: List<MediaItem>): Boolean = withContext(Dispatchers.IO) {
        // Groups are compared only when they have at least two files, every size is positive and
        // all sizes are equal, e.g. sizes 10, 10, 12 return false without opening any file; these
        // early results are not cached.
        if (group.size < 2 || group.any { it.size <= 0L } || group.map { it.size }.distinct().size != 1) return@withContext false
        // 已有缓存结果时直接返回，避免重复读取文件内容。
        duplicateCache["duplicate:$key"]?.let { return@withContext it }
        var first: ByteArray? = null
        group.forEach { item ->
            coroutineContext.ensureActive()
            val digest = try {
                context.contentResolver.openInputStream(item.uri)?.use { input ->
                    val md = MessageDigest.getInstance("SHA-256")
                    // Files are hashed in 64 KiB chunks, with cancellation checked before each
                    // read.
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        md.update(buffer, 0, read)
                    }
                    md.digest()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
            // An unreadable file or a null stream gives false without caching, so a later call
            // tries again.
            if (digest == null) return@withContext false
            if (first == null) first = digest
            else if (!first.contentEquals(digest)) {
                duplicateCache["duplicate:$key"] = false
                enqueue(mapOf("duplicate:$key" to false))
                return@withContext false
            }
        }
        duplicateCache["duplicate:$key"] = true
        enqueue(mapOf("duplicate:$key" to true))
        true
    }

    companion object {
        @Volatile private var instance: SimilarityReviewStore? = null
        /**
         * Double-checked lazy singleton built from the application context, so it never holds onto
         * a shorter-lived context.
         */
        fun get(context: Context): SimilarityReviewStore = instance ?: synchronized(this) {
            instance ?: SimilarityReviewStore(context.applicationContext).also { instance = it }
        }
    }
}
