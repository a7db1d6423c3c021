package com.jalnetra.photo.data

import android.content.Context
import com.jalnetra.photo.domain.MediaType
import java.util.Locale

/**
 * Pure catalog for the organize folder picker: every media and extra folder plus
 * all of their ancestors, sorted case-insensitively.
 */
internal fun organizeFolderPaths(
    mediaRelativePaths: Collection<String>,
    extraPaths: Collection<String>,
): List<String> {
    // First collect every leaf folder. Equivalent spellings keep the first label seen.
    val leaves = LinkedHashMap<String, String>()
    (mediaRelativePaths + extraPaths).forEach { raw ->
        val stored = storedFolderPath(raw)
        val key = folderPathKey(stored)
        if (key.isNotBlank()) leaves.putIfAbsent(key, stored)
    }
    // Then add the missing ancestors of those leaves.
    val paths = LinkedHashMap<String, String>()
    leaves.values.forEach { leafPath ->
        paths[folderPathKey(leafPath)] = leafPath
        val segments = leafPath.trimEnd('/').split('/').filter { it.isNotBlank() }
        for (end in 1 until segments.size) {
            val path = segments.take(end).joinToString("/", postfix = "/")
            paths.putIfAbsent(folderPathKey(path), path)
        }
    }
    // Sort by top-level folder, then by the full path.
    return paths.values.sortedWith(
        compareBy<String> { it.trimEnd('/').substringBefore('/').lowercase(Locale.ROOT) }
            .thenBy { it.lowercase(Locale.ROOT) },
    )
}

internal suspend fun loadOrganizeFolderPaths(
    context: Context,
    type: MediaType,
    mediaRelativePaths: Collection<String>,
): List<String> {
    val localPaths = AlbumFolderStore.syncWithMedia(context, type, mediaRelativePaths)
    val published = PublicMediaFolderTreeStore.get(type)
    return organizeFolderPaths(mediaRelativePaths, localPaths + published.paths)
}
