package com.jalnetra.photo.data

import com.jalnetra.photo.domain.MediaType
import java.util.Locale

// Frequent folders and created-folder path normalization.

const val MAX_FREQUENT_FOLDERS = 8

internal fun toggleFrequentFolderPaths(
    current: List<String>,
    path: String,
    max: Int = MAX_FREQUENT_FOLDERS,
): FrequentFolderChange {
    val target = storedFolderPath(path)
    if (target.isBlank()) {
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
    if (index < 0) return paths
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
    if (oldFolder.isBlank() || newFolder.isBlank()) {
        return current
            .map(::storedFolderPath)
            .filter { it.isNotBlank() }
    }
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

internal fun canonicalAlbumPath(path: String, type: MediaType): String {
    val folder = path.trim().replace('\\', '/').trim('/')
    if (folder.isBlank()) return ""
    return normalizeMediaTargetPath(folder, type)
}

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
    val root = roots.firstOrNull { it.equals(parts, ignoreCase = true) } ?: return aligned
    val childPath = aligned.substring(parts.length).trim('/')
    if (childPath.isBlank()) return aligned
    val firstSegment = childPath.substringBefore('/')
    if (roots.any { it.equals(firstSegment, ignoreCase = true) }) return aligned
    val mediaPaths = mediaRelativePaths
        .map { storedFolderPath(it).lowercase(Locale.ROOT) }
        .filter { it.isNotBlank() }
    val firstKey = storedFolderPath(firstSegment).lowercase(Locale.ROOT)
    val fullKey = storedFolderPath("$root/$firstSegment").lowercase(Locale.ROOT)
    val mediaFirstChild = mediaPaths.any { it == firstKey || it.startsWith(firstKey) }
    val mediaFullPath = mediaPaths.any { it == fullKey || it.startsWith(fullKey) }
    return if (mediaFullPath || !mediaFirstChild) aligned else storedFolderPath(childPath)
}

internal fun isUnderFolder(path: String, folder: String): Boolean {
    val normalized = folderPrefix(path)
    val prefix = folderPrefix(folder)
    if (prefix.isBlank()) return false
    return normalized.equals(prefix, ignoreCase = true) ||
        normalized.startsWith(prefix, ignoreCase = true)
}

internal fun replaceFolderPrefix(path: String, oldPrefix: String, newPrefix: String): String {
    val normalized = folderPrefix(path)
    val oldFolder = folderPrefix(oldPrefix)
    val newFolder = folderPrefix(newPrefix)
    if (oldFolder.isBlank() || !isUnderFolder(normalized, oldFolder)) return normalized
    return newFolder + normalized.substring(oldFolder.length)
}

private fun folderPrefix(path: String): String {
    val trimmed = path.trim().replace('\\', '/').trim('/')
    return if (trimmed.isBlank()) "" else "$trimmed/"
}

internal fun folderPathKey(path: String): String = folderPrefix(path).lowercase(Locale.ROOT)
