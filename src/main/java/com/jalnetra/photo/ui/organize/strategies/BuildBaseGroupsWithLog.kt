/*
 * Builds the review base groups and logs one similarity event with photo count, group count, build
 * duration and approximate heap use.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.domain.MediaItem

internal fun buildBaseGroupsWithLog(
    items: List<MediaItem>,
    removedSet: Set<String>
): List<ReviewGroup> {
    val listStartMs = System.currentTimeMillis()
    val baseGroups = buildReviewBaseGroups(items, removedSet)
    // Heap used is total minus free bytes, divided twice by 1024 for whole megabytes; 52,428,800
    // bytes gives 50.
    val runtime = Runtime.getRuntime()
    AppLogger.event(
        tag = "Similarity",
        action = "review_list_build",
        result = "success",
        fields = mapOf(
            "photos" to items.size,
            "groups" to baseGroups.size,
            "durationMs" to (System.currentTimeMillis() - listStartMs),
            "heapUsedMb" to (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024
        )
    )
    return baseGroups
}
