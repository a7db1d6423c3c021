/*
 * Serializable filter holding one constraint per media dimension, tested by matches. The MediaItem
 * overload copies its fields into a FilterMedia so both paths share a single check sequence. That
 * sequence returns false at the first failing dimension, and skips any set dimension that is
 * empty. It ends by requiring every numeric range to contain its value.
 */
package com.jalnetra.photo.domain

import java.io.Serializable

/** Full filter set. */
data class MediaFilter(
    val statuses: Set<FilterStatus> = setOf(FilterStatus.PENDING),
    val favorite: Boolean? = null,
    val tags: Set<String> = emptySet(),
    val folders: Set<String> = emptySet(), // values: Media.relativePath
    val formats: Set<String> = emptySet(), // values: Media.mimeType
    val shapes: Set<FrameShape> = emptySet(), // empty = no constraint
    val kinds: Set<PhotoKind> = emptySet(), // applies to photos only; empty = no constraint
    val captured: NumericRange = NumericRange(), // values: Media.capturedAt
    val added: NumericRange = NumericRange(), // values: Media.added
    val bytes: NumericRange = NumericRange(), // values: Media.size
    val shortEdge: NumericRange = NumericRange(), // values: min(width, height)
    val duration: NumericRange = NumericRange() // video only
) : Serializable {

    /** Converts [item] to a [FilterMedia] snapshot and matches that. */
    fun matches(item: MediaItem, status: String?, appFavorite: Boolean, itemTags: Collection<String>, motion: Boolean?): Boolean =
        matches(
            FilterMedia(
                type = item.type, capturedAt = item.capturedAt, added = item.added,
                size = item.size, width = item.width, height = item.height,
                durationMs = item.durationMs, mimeType = item.mimeType,
                relativePath = item.relativePath, orientation = item.orientation,
                isScreenshot = item.isScreenshot, isFavorite = item.isFavorite
            ),
            status, appFavorite, itemTags, motion
        )

    /** [status] is the item's status string; "DELETE" never matches, anything unknown counts as PENDING. */
    fun matches(
        item: FilterMedia,
        status: String? = null,
        appFavorite: Boolean = false,
        itemTags: Collection<String> = emptyList(),
        motion: Boolean? = null
    ): Boolean {
        // Checked before the status mapping, so an empty statuses set still excludes deleted
        // items.
        if (status == "DELETE") return false // deleted items never appear in the filter result
        val s = when (status) {
            "KEEP" -> FilterStatus.KEEP
            "ALBUM" -> FilterStatus.ALBUM
            else -> FilterStatus.PENDING
        }
        // The default set admits only PENDING, so null or unrecognized statuses pass by default.
        if (statuses.isNotEmpty() && s !in statuses) return false
        // Either flag makes an item a favorite, e.g. appFavorite=false with isFavorite=true passes
        // favorite=true.
        if (favorite != null && favorite != (appFavorite || item.isFavorite)) return false
        // Passes when any item tag equals any filter tag, ignoring case; untagged items fail.
        if (tags.isNotEmpty() && itemTags.none { t -> tags.any { it.equals(t, ignoreCase = true) } }) return false
        if (folders.isNotEmpty() && !folderPathMatches(item.relativePath, folders)) return false
        // Exact, case-sensitive comparison of the full MIME string.
        if (formats.isNotEmpty() && item.mimeType !in formats) return false
        if (shapes.isNotEmpty()) {
            if (item.width <= 0 || item.height <= 0) return false // items without dimensions fail any shape filter
            // Orientation 90 or 270 swaps the axes: 4000x3000 at 90 becomes 3000x4000, so
            // PORTRAIT.
            val rotated = item.orientation % 180 != 0
            val w = if (rotated) item.height else item.width
            val h = if (rotated) item.width else item.height
            val shape = when {
                w > h -> FrameShape.LANDSCAPE
                w < h -> FrameShape.PORTRAIT
                else -> FrameShape.SQUARE
            }
            if (shape !in shapes) return false
        }
        // Videos skip the kind check entirely.
        if (item.type == MediaType.PHOTO && kinds.isNotEmpty()) {
            // With motion null, only the SCREENSHOT kind can match a photo.
            val kindMatch = (PhotoKind.SCREENSHOT in kinds && item.isScreenshot) ||
                (PhotoKind.MOTION in kinds && motion == true) ||
                (PhotoKind.STILL in kinds && motion == false)
            if (!kindMatch) return false
        }
        // Without this guard, missing dimensions would give a short edge of 0 and be tested
        // against the range.
        if (shortEdge.active && (item.width <= 0 || item.height <= 0)) return false
        // Duration is tested only for videos, so photos ignore the duration range.
        return captured.contains(item.capturedAt) &&
            added.contains(item.added) &&
            bytes.contains(item.size) &&
            shortEdge.contains(minOf(item.width, item.height).toLong()) &&
            (item.type != MediaType.VIDEO || duration.contains(item.durationMs))
    }
}
