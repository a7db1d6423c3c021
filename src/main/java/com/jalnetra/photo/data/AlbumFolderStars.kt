/*
 * Keeps the set of starred album folders as comparison keys, where each key is the path after
 * storedFolderPath, lowercased. Every operation normalizes the incoming set again before using it.
 * That rewrites mixed-case or unnormalized entries and drops keys that end up empty.
 */
package com.jalnetra.photo.data

import java.util.Locale

/** 收藏目录的比较键：规范化路径后转为小写。 */
internal fun starredFolderKey(path: String): String = storedFolderPath(path).lowercase(Locale.ROOT)

/**
 * Paths that differ only in letter case become one key, and paths that normalize to an empty key
 * are dropped.
 */
internal fun normalizeStarredFolders(paths: Collection<String>): Set<String> =
    paths.map { starredFolderKey(it) }
        .filter { it.isNotEmpty() }
        .toSet()

internal fun toggleStarredFolderPaths(current: Set<String>, path: String): Set<String> {
    val normalized = normalizeStarredFolders(current)
    val key = starredFolderKey(path)
    return when {
        // A path whose key is empty cannot be toggled, so only the normalized set comes back.
        key.isEmpty() -> normalized
        normalized.contains(key) -> normalized - key
        else -> normalized + key
    }
}

/** 将收藏路径中的旧前缀替换为新前缀；任一前缀为空时只做规范化。 */
internal fun remapStarredFolderPaths(
    current: Set<String>,
    oldPrefix: String,
    newPrefix: String,
): Set<String> {
    if (storedFolderPath(oldPrefix).isEmpty() || storedFolderPath(newPrefix).isEmpty()) {
        return normalizeStarredFolders(current)
    }
    // The result is normalized again, so two remapped paths that now share a key merge into one
    // entry.
    return normalizeStarredFolders(
        current.map { replaceFolderPrefix(it, oldPrefix, newPrefix) },
    )
}

/** 移除该路径及其子目录下的收藏。 */
internal fun dropStarredFolderPaths(current: Set<String>, removedPrefix: String): Set<String> =
    normalizeStarredFolders(current)
        .filterNot { isUnderFolder(it, removedPrefix) }
        .toSet()

/** 仅看收藏时，只保留收藏键命中的目录。 */
internal fun <T> filterStarredFolders(
    folders: List<T>,
    starredPaths: Set<String>,
    onlyStarred: Boolean,
    path: (T) -> String,
): List<T> {
    if (!onlyStarred) return folders
    val stars = normalizeStarredFolders(starredPaths)
    // Each folder's path is keyed the same way, so matching ignores letter case.
    return folders.filter { starredFolderKey(path(it)) in stars }
}
