/*
 * Holds a folder's path and item counts, deriving a display name and a short count label.
 */
package com.jalnetra.photo.ui.organize.components

import kotlin.text.substringAfterLast
import kotlin.text.trimEnd

internal data class FolderDestination(
    val path: String,
    val directCount: Int,
    val nestedCount: Int,
    val latestAt: Long,
) {
    /**
     * Takes the last segment after trimming trailing slashes, so "a/b/" gives "b"; "/" falls back
     * to the full path.
     */
    val name: String
        get() = path.trimEnd('/').substringAfterLast('/').takeIf { it.isNotEmpty() } ?: path

    // "direct/nested" when the folder has more items below it than directly inside it
    val countLabel: String
        get() = when {
            nestedCount <= 0 -> "空"
            directCount == 0 -> nestedCount.toString()
            // Direct 3 and nested 7 gives "3/7"; direct 5 and nested 2 gives "5".
            nestedCount > directCount -> "$directCount/$nestedCount"
            else -> directCount.toString()
        }
}
