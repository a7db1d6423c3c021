/*
 * Stores album-folder preferences for each media type in one private SharedPreferences file:
 * created folders with their creation times, the last target folder, an ordered list of up to
 * eight frequent folders, a starred set and an only-starred flag. Created, last-target and
 * frequent paths are normalized to forward slashes with no leading slash and one trailing slash,
 * and the top-level helpers match them ignoring case, so "dcim\Trip" and "DCIM/Trip/" name the
 * same folder. The store's methods read the current values, pass them through the pure top-level
 * helpers (toggle, move, prefix remap, subtree drop, alignment with media-store paths) and write
 * the results. Each mutating method queues its writes on a single editor with one apply. Starred
 * values and the only-starred flag can also be observed as Flows that re-emit when their key
 * changes.
 */
package com.jalnetra.photo.data

import android.content.Context
import android.content.SharedPreferences

import com.jalnetra.photo.domain.MediaType
import java.util.Locale

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 相册文件夹偏好持久化：新建路径、上次目标、常用与星标文件夹。
 */
object AlbumFolderStore {

    private const val PREFS = "album_folders"

    /**
     * Created paths are kept as one newline-joined string under this key; add puts the newest path
     * first.
     */
    private fun key(type: MediaType): String =
        "created_paths_${type.name.lowercase()}"

    private fun lastTargetKey(type: MediaType): String =
        "last_target_${type.name.lowercase()}"

    private fun frequentKey(type: MediaType): String =
        "frequent_paths_${type.name.lowercase()}"

    private fun starredKey(type: MediaType): String =
        "starred_paths_${type.name.lowercase()}"

    private fun onlyStarredKey(type: MediaType): String =
        "only_starred_${type.name.lowercase()}"

    /**
     * The hash is taken of the lowercased stored path, so paths that differ only in case share one
     * timestamp key; this is why the migration and rename code skip timestamp moves when old and
     * new differ only in case.
     */
    private fun createdAtKey(type: MediaType, path: String): String =
        "created_at_${type.name.lowercase()}_${path.normalize().lowercase().hashCode()}"

    fun get(context: Context, type: MediaType = MediaType.PHOTO): List<String> =
        readRaw(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE), type)

    /**
     * 用媒体实际相对路径对齐已记录的新建路径，必要时迁移创建时间并修正 last_target。
     */
    fun syncWithMedia(context: Context, type: MediaType, mediaRelativePaths: Collection<String>): List<String> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = readRaw(prefs, type)
        // Realignment can collapse two entries into one, for example "DCIM/Trip/" and "Trip/" both
        // becoming "Trip/"; distinctBy keeps the first.
        val migrated = raw
            .map { alignCreatedPath(it, mediaRelativePaths, type) }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }

        // A rewrite happens only when entries were dropped, merged or changed beyond case, so a
        // case-only difference is left as stored.
        if (needsMigrate(raw, migrated)) {
            persistPaths(prefs, type, raw, migrated) { oldPath ->
                alignCreatedPath(oldPath, mediaRelativePaths, type)
            }
        }

        // The last target is aligned on its own because it need not appear in the created list; a
        // blank value is never rewritten.
        val lastRaw = prefs.getString(lastTargetKey(type), "").orEmpty()
        val lastAligned = alignCreatedPath(lastRaw, mediaRelativePaths, type)
        if (lastRaw.isNotBlank() && !lastRaw.equals(lastAligned, ignoreCase = true)) {
            prefs.edit().putString(lastTargetKey(type), lastAligned.storedPath()).apply()
        }

        return migrated
    }

    fun add(context: Context, path: String, type: MediaType = MediaType.PHOTO): List<String> {
        val normalized = path.storedPath()
        // A blank path writes nothing and returns the current list unchanged.
        if (normalized.isBlank()) return get(context, type)
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Example: with ["A/", "B/"] stored, add("b") gives ["b/", "A/"]: the entry moves to the
        // front and takes the caller's casing.
        val next = listOf(normalized) + get(context, type).filterNot { it.equals(normalized, ignoreCase = true) }
        val editor = prefs.edit()
            .putString(key(type), next.joinToString("\n"))
        // Only the first add records a timestamp, so adding the same folder again keeps its
        // original creation time.
        if (!prefs.contains(createdAtKey(type, normalized))) {
            editor.putLong(createdAtKey(type, normalized), System.currentTimeMillis())
        }
        editor.apply()
        return next
    }

    fun createdAt(context: Context, path: String, type: MediaType = MediaType.PHOTO): Long {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Returns 0 when no time was ever recorded for the path.
        return prefs.getLong(createdAtKey(type, path.storedPath()), 0L)
    }

    fun createdPath(parent: String, name: String, type: MediaType = MediaType.PHOTO): String? {
        // Parent is joined to the name without a separator, so it must already end in one: parent
        // "DCIM/" with name " a/b " gives "DCIM/a_b/". Slashes in the name become underscores so
        // it stays one segment.
        if (parent.isBlank()) return null
        val normalizedName = name
            .trim()
            .replace('/', '_')
            .replace('\\', '_')
        if (normalizedName.isBlank()) return null
        return "$parent$normalizedName/".storedPath().takeIf { it.isNotBlank() }
    }

    fun getLastTarget(context: Context, type: MediaType = MediaType.PHOTO): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val path = prefs.getString(lastTargetKey(type), "").orEmpty()
        return path.storedPath()
    }

    fun setLastTarget(context: Context, path: String, type: MediaType = MediaType.PHOTO) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(lastTargetKey(type), path.storedPath())
            .apply()
    }

    fun getFrequentFolders(context: Context, type: MediaType = MediaType.PHOTO): List<String> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Reading caps the list at eight entries, the same limit setFrequentFolders applies when
        // writing.
        return prefs.getString(frequentKey(type), "")
            .orEmpty()
            .lineSequence()
            .map { it.storedPath() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
            .take(8)
            .toList()
    }

    fun setFrequentFolders(context: Context, paths: List<String>, type: MediaType = MediaType.PHOTO) {
        // Extra entries beyond eight are dropped silently, after blanks and case-insensitive
        // duplicates are removed.
        val normalized = paths
            .map { it.storedPath() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
            .take(8)
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(frequentKey(type), normalized.joinToString("\n"))
            .apply()
    }

    fun toggleFrequentFolder(
        context: Context,
        path: String,
        type: MediaType = MediaType.PHOTO
    ): FrequentFolderChange = when (val change =
        toggleFrequentFolderPaths(getFrequentFolders(context, type), path)
    ) {
        is FrequentFolderChange.Updated -> {
            setFrequentFolders(context, change.paths, type)
            change
        }
        // When the limit is reached nothing is written, and the caller gets LimitReached back.
        FrequentFolderChange.LimitReached -> change
    }

    fun remove(context: Context, path: String, type: MediaType = MediaType.PHOTO): List<String> {
        val normalized = path.storedPath()
        if (normalized.isBlank()) return get(context, type)
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Removal covers the folder and everything under it: removing "DCIM/Trip" drops
        // "DCIM/Trip/" and "DCIM/Trip/Day1/" but keeps "DCIM/Trips/", because the match includes
        // the trailing slash.
        val next = get(context, type).filterNot { it.isUnderFolder(normalized) }
        val editor = prefs.edit()
            .putString(key(type), next.joinToString("\n"))
        get(context, type)
            .filter { it.isUnderFolder(normalized) }
            .forEach { editor.remove(createdAtKey(type, it)) }
        // The last target is cleared to an empty string rather than removed, which getLastTarget
        // reads back as "".
        if (getLastTarget(context, type).isUnderFolder(normalized)) {
            editor.putString(lastTargetKey(type), "")
        }
        val nextFrequent = dropFrequentFolderPaths(
            getFrequentFolders(context, type),
            normalized
        )
        editor.putString(frequentKey(type), nextFrequent.joinToString("\n"))
        editor.putStringSet(
            starredKey(type),
            dropStarredFolderPaths(getStarredFolders(context, type), normalized)
        )
        editor.apply()
        return next
    }

    fun renamePrefix(
        context: Context,
        oldPrefix: String,
        newPrefix: String,
        type: MediaType = MediaType.PHOTO
    ): List<String> {
        val oldNormalized = oldPrefix.storedPath()
        val newNormalized = newPrefix.storedPath()
        // A blank prefix, or old and new names that differ only in case, leaves everything
        // untouched.
        if (oldNormalized.isBlank() || newNormalized.isBlank()) return get(context, type)
        if (oldNormalized.equals(newNormalized, ignoreCase = true)) return get(context, type)
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val oldPaths = get(context, type)
        // Example: renaming "DCIM/Trip/" to "Pictures/Trip2/" turns "DCIM/Trip/Day1/" into
        // "Pictures/Trip2/Day1/"; if the renamed path already exists, the two merge and the first
        // one kept wins.
        val next = oldPaths
            .map { replaceFolderPrefix(it, oldNormalized, newNormalized) }
            .distinctBy { it.lowercase() }
        val editor = prefs.edit()
            .putString(key(type), next.joinToString("\n"))
        oldPaths.forEach { oldPath ->
            val renamedPath = replaceFolderPrefix(oldPath, oldNormalized, newNormalized)
            if (!renamedPath.equals(oldPath, ignoreCase = true)) {
                val createdAt = createdAt(context, oldPath, type)
                editor.remove(createdAtKey(type, oldPath))
                // A timestamp moves to the new path only if it was recorded and the new path has
                // none yet in the committed preferences, so an existing time on the target is
                // kept.
                if (createdAt > 0L && !prefs.contains(createdAtKey(type, renamedPath))) {
                    editor.putLong(createdAtKey(type, renamedPath), createdAt)
                }
            }
        }
        // Last target, frequent list and starred set get the same prefix rewrite, so every stored
        // reference follows the rename.
        val lastTarget = getLastTarget(context, type)
        if (lastTarget.isUnderFolder(oldNormalized)) {
            editor.putString(
                lastTargetKey(type),
                replaceFolderPrefix(lastTarget, oldNormalized, newNormalized)
            )
        }
        val nextFrequent = remapFrequentFolderPaths(
            getFrequentFolders(context, type),
            oldNormalized,
            newNormalized
        )
        editor.putString(frequentKey(type), nextFrequent.joinToString("\n"))
        editor.putStringSet(
            starredKey(type),
            remapStarredFolderPaths(getStarredFolders(context, type), oldNormalized, newNormalized)
        )
        editor.apply()
        return next
    }

    fun getStarredFolders(context: Context, type: MediaType = MediaType.PHOTO): Set<String> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return readStarred(prefs, type)
    }

    fun toggleStarredFolder(
        context: Context,
        path: String,
        type: MediaType = MediaType.PHOTO
    ) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val next = toggleStarredFolderPaths(readStarred(prefs, type), path)
        prefs.edit().putStringSet(starredKey(type), next).apply()
    }

    fun onlyStarredFolders(context: Context, type: MediaType = MediaType.PHOTO): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getBoolean(onlyStarredKey(type), false)
    }

    fun setOnlyStarredFolders(context: Context, value: Boolean, type: MediaType = MediaType.PHOTO) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(onlyStarredKey(type), value)
            .apply()
    }

    fun observeStarredFolders(
        context: Context,
        type: MediaType
    ): Flow<Set<String>> = observePreference(context, starredKey(type)) { prefs ->
        readStarred(prefs, type)
    }

    fun observeOnlyStarredFolders(
        context: Context,
        type: MediaType
    ): Flow<Boolean> = observePreference(context, onlyStarredKey(type)) { prefs ->
        prefs.getBoolean(onlyStarredKey(type), false)
    }

    /**
     * Starred paths are stored as a string set rather than an ordered list, so they have no order;
     * normalizeStarredFolders is applied on every read.
     */
    private fun readStarred(prefs: SharedPreferences, type: MediaType): Set<String> =
        normalizeStarredFolders(
            prefs.getStringSet(starredKey(type), emptySet()).orEmpty()
        )

    private fun <T> observePreference(
        context: Context,
        key: String,
        read: (SharedPreferences) -> T
    ): Flow<T> = callbackFlow {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A null key means the preferences were cleared, so re-read as well.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPrefs, changedKey ->
            if (changedKey == key || changedKey == null) {
                trySend(read(sharedPrefs))
            }
        }
        // Registering before the first read means a change made between the two is still emitted
        // rather than missed.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        trySend(read(prefs))
        // The listener is referenced here until the collector cancels, and it is unregistered at
        // that point.
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    private fun readRaw(prefs: SharedPreferences, type: MediaType): List<String> {
        // For PHOTO, when the type-specific key is absent, the plain "created_paths" entry is read
        // instead; other types default to empty.
        val raw = prefs.getString(
            key(type),
            if (type == MediaType.PHOTO) prefs.getString("created_paths", "").orEmpty() else ""
        )
            .orEmpty()
        return raw.lineSequence()
            .map { it.slashNormalize() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
            .toList()
    }

    private fun persistPaths(
        prefs: SharedPreferences,
        type: MediaType,
        raw: List<String>,
        migrated: List<String>,
        remap: (String) -> String
    ) {
        val editor = prefs.edit()
            .putString(key(type), migrated.joinToString("\n"))
        // Timestamps are moved only for paths whose remapped form differs beyond case; a path that
        // maps to blank just loses its timestamp.
        raw.forEach { oldPath ->
            val newPath = remap(oldPath).storedPath()
            if (!newPath.equals(oldPath, ignoreCase = true)) {
                val createdAt = prefs.getLong(createdAtKey(type, oldPath), 0L)
                editor.remove(createdAtKey(type, oldPath))
                // The contains check reads the committed preferences, not the pending edits queued
                // on this editor.
                if (createdAt > 0L && newPath.isNotBlank() &&
                    !prefs.contains(createdAtKey(type, newPath))
                ) {
                    editor.putLong(createdAtKey(type, newPath), createdAt)
                }
            }
        }
        editor.apply()
    }

    private fun needsMigrate(raw: List<String>, migrated: List<String>): Boolean =
        raw.size != migrated.size ||
            raw.zip(migrated).any { (a, b) -> !a.equals(b, ignoreCase = true) }

    /**
     * Example: " \DCIM\Trip\ " becomes "DCIM/Trip/", and input that is only slashes or spaces
     * becomes "".
     */
    private fun String.storedPath(): String {
        val slashNormalized = replace('\\', '/').trim().trim('/')
        if (slashNormalized.isBlank()) return ""
        return "$slashNormalized/"
    }

    private fun String.slashNormalize(): String = storedPath()

    private fun String.normalize(): String = storedPath()
}

// Frequent folders and created-folder path normalization.

const val MAX_FREQUENT_FOLDERS = 8

/**
 * The target is matched ignoring case: if it is present it is removed, otherwise it is appended at
 * the end. Adding is refused once max entries exist, but removing is still allowed.
 */
internal fun toggleFrequentFolderPaths(
    current: List<String>,
    path: String,
    max: Int = MAX_FREQUENT_FOLDERS,
): FrequentFolderChange {
    val target = storedFolderPath(path)
    if (target.isBlank()) {
        // A blank target leaves the list as it is, only normalized; duplicates are not removed on
        // this path.
        return FrequentFolderChange.Updated(current.map(::storedFolderPath).filter { it.isNotBlank() })
    }
    val sanitized = current
        .map(::storedFolderPath)
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase(Locale.ROOT) }
    val exists = sanitized.indexOfFirst { it.equals(target, ignoreCase = true) }
    if (exists >= 0) {
        return FrequentFolderChange.Updated(
            sanitized.filterIndexed { index, _ -> index != exists },
        )
    }
    // Example: with max 8 and eight stored entries, toggling a ninth folder gives LimitReached,
    // while toggling one of the eight removes it.
    if (sanitized.size >= max) return FrequentFolderChange.LimitReached
    return FrequentFolderChange.Updated(sanitized + target)
}

internal fun moveFrequentFolderPaths(
    current: List<String>,
    path: String,
    delta: Int,
): List<String> {
    val target = storedFolderPath(path)
    val paths = current
        .map(::storedFolderPath)
        .filter { it.isNotBlank() }
        .toMutableList()
    val index = paths.indexOfFirst { it.equals(target, ignoreCase = true) }
    // Returning here also covers an empty list, where coerceIn below would otherwise get the empty
    // range 0..-1 and throw.
    if (index < 0) return paths
    // The move is clamped to the list ends: in ["A/", "B/", "C/"], moving "C" by -5 goes to index
    // 0 and gives ["C/", "A/", "B/"].
    val nextIndex = (index + delta).coerceIn(0, paths.lastIndex)
    if (nextIndex == index) return paths
    val item = paths.removeAt(index)
    paths.add(nextIndex, item)
    return paths
}

internal fun remapFrequentFolderPaths(
    current: List<String>,
    oldPrefix: String,
    newPrefix: String,
): List<String> {
    val oldFolder = storedFolderPath(oldPrefix)
    val newFolder = storedFolderPath(newPrefix)
    // With a blank prefix, entries are only normalized; they are not deduplicated or capped.
    if (oldFolder.isBlank() || newFolder.isBlank()) {
        return current
            .map(::storedFolderPath)
            .filter { it.isNotBlank() }
    }
    // A rename can merge two entries into one, and a blank new prefix can turn an entry blank;
    // both cases are filtered out here before the cap.
    return current
        .map { replaceFolderPrefix(it, oldFolder, newFolder) }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase(Locale.ROOT) }
        .take(MAX_FREQUENT_FOLDERS)
}

internal fun dropFrequentFolderPaths(
    current: List<String>,
    removedPrefix: String,
): List<String> {
    // A blank folder removes nothing, because isUnderFolder never matches a blank prefix.
    val removedFolder = storedFolderPath(removedPrefix)
    if (removedFolder.isBlank()) {
        return current.map(::storedFolderPath).filter { it.isNotBlank() }
    }
    return current
        .map(::storedFolderPath)
        .filter { it.isNotBlank() && !isUnderFolder(it, removedFolder) }
}

internal fun storedFolderPath(path: String): String {
    val trimmed = path.trim().replace('\\', '/').trim('/')
    return if (trimmed.isBlank()) "" else "$trimmed/"
}

/**
 * Only the ends are trimmed here; the rest of the canonical form comes from
 * normalizeMediaTargetPath.
 */
internal fun canonicalAlbumPath(path: String, type: MediaType): String {
    val folder = path.trim().replace('\\', '/').trim('/')
    if (folder.isBlank()) return ""
    return normalizeMediaTargetPath(folder, type)
}

/**
 * A created path under a known media root has that root stripped when the media store holds its
 * first child segment only at top level. The path is left as it is when the root-prefixed form
 * also appears, when the child never appears, or when the child is itself a root name.
 */
internal fun alignCreatedPath(
    path: String,
    mediaRelativePaths: Collection<String>,
    type: MediaType,
): String {
    val aligned = storedFolderPath(path)
    if (aligned.isBlank()) return ""
    val roots = if (type == MediaType.VIDEO) {
        listOf("DCIM", "Movies", "Pictures")
    } else {
        listOf("DCIM", "Pictures")
    }
    val parts = aligned.trimEnd('/').substringBefore('/')
    // The first segment must be one of the roots; Movies counts as a root only for VIDEO.
    val root = roots.firstOrNull { it.equals(parts, ignoreCase = true) } ?: return aligned
    val childPath = aligned.substring(parts.length).trim('/')
    // A bare root such as "DCIM/" has no child to realign.
    if (childPath.isBlank()) return aligned
    val firstSegment = childPath.substringBefore('/')
    if (roots.any { it.equals(firstSegment, ignoreCase = true) }) return aligned
    val mediaPaths = mediaRelativePaths
        .map { storedFolderPath(it).lowercase(Locale.ROOT) }
        .filter { it.isNotBlank() }
    val firstKey = storedFolderPath(firstSegment).lowercase(Locale.ROOT)
    val fullKey = storedFolderPath("$root/$firstSegment").lowercase(Locale.ROOT)
    // The keys end in a slash, so media path "Trips/" does not count as a match for child "Trip".
    val mediaFirstChild = mediaPaths.any { it == firstKey || it.startsWith(firstKey) }
    val mediaFullPath = mediaPaths.any { it == fullKey || it.startsWith(fullKey) }
    // Example: stored "DCIM/Trip/Day1/" with media paths ["Trip/Day1/"] gives "Trip/Day1/"; if
    // "DCIM/Trip/x/" were also among the media paths, it would stay "DCIM/Trip/Day1/".
    return if (mediaFullPath || !mediaFirstChild) aligned else storedFolderPath(childPath)
}

internal fun isUnderFolder(path: String, folder: String): Boolean {
    val normalized = folderPrefix(path)
    val prefix = folderPrefix(folder)
    // A blank folder matches nothing, so callers never treat every path as under the root.
    if (prefix.isBlank()) return false
    return normalized.equals(prefix, ignoreCase = true) ||
        normalized.startsWith(prefix, ignoreCase = true)
}

/**
 * The extension and the two-argument function would compile to the same static JVM signature in
 * this file's class, so the extension gets a different JVM name.
 */
@JvmName("isPathUnderFolder")
internal fun String.isUnderFolder(folder: String): Boolean = isUnderFolder(this, folder)

internal fun replaceFolderPrefix(path: String, oldPrefix: String, newPrefix: String): String {
    val normalized = folderPrefix(path)
    val oldFolder = folderPrefix(oldPrefix)
    val newFolder = folderPrefix(newPrefix)
    // Paths outside the old prefix come back normalized but otherwise unchanged.
    if (oldFolder.isBlank() || !isUnderFolder(normalized, oldFolder)) return normalized
    // The match ignores case, so the old prefix's length is still the right cut point. A blank new
    // prefix just strips the old one: "DCIM/Trip/" under old "DCIM/" becomes "Trip/".
    return newFolder + normalized.substring(oldFolder.length)
}

private fun folderPrefix(path: String): String {
    val trimmed = path.trim().replace('\\', '/').trim('/')
    return if (trimmed.isBlank()) "" else "$trimmed/"
}

/**
 * Lowercasing with Locale.ROOT gives the same key whatever the device locale is, for comparisons
 * that ignore case.
 */
internal fun folderPathKey(path: String): String = folderPrefix(path).lowercase(Locale.ROOT)
