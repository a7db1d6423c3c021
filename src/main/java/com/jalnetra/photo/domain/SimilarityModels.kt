/*
 * Groups items by their similarity group id, dropping items without an id and any group of one.
 */
package com.jalnetra.photo.domain

fun visibleSimilarityGroups(items: List<MediaItem>): List<List<MediaItem>> {
    return items.filter { it.similarityGroupId != null }
        .groupBy { it.similarityGroupId!! }
        .map { (_, group) -> group }
        .filter { it.size > 1 }
}
