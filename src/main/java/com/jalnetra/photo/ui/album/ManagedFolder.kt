/*
 * Holds one folder on the management screen: its path, media items, an optional second item list
 * with its label, and optional disk-scan info. Computed properties derive the display name,
 * top-level root, emptiness, nesting and a count label from these, recomputed on every read.
 */
package com.jalnetra.photo.ui.album

import com.jalnetra.photo.data.PublicFolderFiles
import com.jalnetra.photo.domain.MediaItem

/** 管理页的文件夹。 */
internal data class ManagedFolder(
    val path: String,
    val items: List<MediaItem>,
    val directCount: Int,
    val otherItems: List<MediaItem> = emptyList(),
    val otherLabel: String = "",
    val diskFiles: PublicFolderFiles? = null
) {
    /**
     * Trailing slashes are trimmed first, so "DCIM/Camera/" gives "Camera"; a path of only slashes
     * falls back to the whole path.
     */
    val name: String get() = path.trimEnd('/').substringAfterLast('/').ifEmpty { path }
    /** 所属一级目录；无法取出时用整个 path */
    val root: String get() = path.trimEnd('/').substringBefore('/').ifEmpty { path }

    /** “其他”列的数量。 */
    val otherCount: Int get() = otherItems.size
    /** 无任何媒体项，且磁盘信息未显示占用、也未显示不可读时视为空。 */
    val empty: Boolean
        get() = items.isEmpty() && otherCount == 0 && diskFiles?.occupied != true && diskFiles?.readable != false
    /**
     * True when items include more than the direct ones, e.g. 12 items with directCount 10.
     */
    val hasNested: Boolean get() = items.size > directCount

    /** 右侧信息：只列出数量 >0 的类型；两者都为 0 时按其他文件或子目录显示，否则为空串 */
    val infoLabel: String get() = if (empty) "" else if (diskFiles != null && !diskFiles.readable && items.isEmpty() && otherCount == 0) "" else {
        // A non-empty otherLabel swaps which list feeds the left and right counts.
        val left = if (otherLabel == "") items.size else otherCount
        val right = if (otherLabel == "") otherCount else items.size
        // A zero count falls back to the disk photo count, then 0; e.g. no items with photos = 5
        // gives 5.
        val leftCount = left.takeIf { it > 0 } ?: diskFiles?.photos ?: 0
        val rightCount = right.takeIf { it > 0 } ?: diskFiles?.videos ?: 0
        buildString {
            if (leftCount > 0) append("${formatFolderCount(leftCount)}")
            if (rightCount > 0) append("${formatFolderCount(rightCount)}")
            // Only reached when both counts are zero; other files are checked before child
            // directories.
            if (leftCount <= 0 && rightCount <= 0 && (diskFiles?.others ?: 0) > 0) append("")
            else if (leftCount <= 0 && rightCount <= 0 && (diskFiles?.childDirectories ?: 0) > 0) append("")
        }
    }
}
