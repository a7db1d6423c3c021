/*
 * Groups media into year and month sections or into folder sections for the album browsers. Both
 * rely on groupBy keeping the order in which it first meets each key.
 */
package com.jalnetra.photo.ui.album

import com.jalnetra.photo.domain.MediaItem
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId

/**
 * 按拍摄时间分年、分月。YEAR_ASC 让年份由旧到新，MONTH_ASC 让年内月份由旧到新；
 * 其余方向为由新到旧。
 */
internal fun buildYearSections(items: List<MediaItem>, sort: TimeSort): List<YearSection> {
    val zone = ZoneId.systemDefault()
    val monthAsc = sort == TimeSort.MONTH_ASC
    // Months, and the items inside each month, follow this direction: newest first unless the sort
    // is MONTH_ASC. Years are reordered afterwards on their own. For example, items from Jan 2023,
    // Mar 2023 and Feb 2024 under YEAR_DESC give 2024 (Feb), then 2023 (Mar, Jan).
    val byMonth = items
        .sortedBy { it.capturedAt }
        .let { if (monthAsc) it else it.reversed() }
        .groupBy { YearMonth.from(Instant.ofEpochMilli(it.capturedAt).atZone(zone)) }
    val years = byMonth.entries.groupBy({ it.key.year }, { it.key to it.value })
        .map { (year, months) -> YearSection(year, months) }
        .sortedBy { it.year }
    return if (sort == TimeSort.YEAR_ASC) years else years.reversed()
}

/** 按所在目录分组；目录名取相对路径的最后一段。 */
internal fun buildFolderSections(items: List<MediaItem>, sort: FolderSort): List<FolderSection> {
    // The trailing slash is trimmed first, so "DCIM/Camera/" is named "Camera".
    val sections = items.groupBy { it.relativePath }.map { (path, folderItems) ->
        FolderSection(path, path.trimEnd('/').substringAfterLast('/'), folderItems)
    }
    return when (sort) {
        // Paths are compared in lower case, and stable sorting keeps equal paths in groupBy order.
        FolderSort.DIRECTORY -> sections.sortedBy { it.path.lowercase() }
        FolderSort.COUNT_DESC -> sections.sortedByDescending { it.items.size }
        FolderSort.COUNT_ASC -> sections.sortedBy { it.items.size }
        // Time sorts use each folder's newest capture. Groups from groupBy are never empty, so
        // maxOf always has a value.
        FolderSort.TIME_DESC -> sections.sortedByDescending { s -> s.items.maxOf { it.capturedAt } }
        FolderSort.TIME_ASC -> sections.sortedBy { s -> s.items.maxOf { it.capturedAt } }
    }
}
