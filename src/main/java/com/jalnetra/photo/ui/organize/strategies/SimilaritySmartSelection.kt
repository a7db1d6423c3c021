/*
 * Builds a delete plan group by group: every group's keeper, even another group's, plus every
 * protected URI is excluded, and each eligible group contributes its remaining photos.
 */
package com.jalnetra.photo.ui.organize.strategies

/** 逐组选出非保留、非受保护的成员；字节数按跨组去重后的集合累计。 */
internal fun planSmartSelection(
    groups: List<SmartGroup>,
    limit: Int,
    reviewedKeys: Set<String>,
    protectedUris: Set<String>,
): SmartSelectionPlan {
    val keepers = groups.map { it.keepUri }.toSet()
    val excluded = protectedUris + keepers
    val byGroup = LinkedHashMap<String, Set<String>>()
    val all = linkedSetOf<String>()
    var bytes = 0L
    for (group in groups) {
        // A limit of zero or less means no cap; limit 2 stops after two groups have picks.
        if (limit > 0 && byGroup.size >= limit) break
        if (group.key in reviewedKeys || group.photos.size < 2) continue
        val picks = group.photos.asSequence()
            .filterNot { it.uri in excluded }
            .distinctBy { it.uri }
            .toList()
        if (picks.isEmpty()) continue
        byGroup[group.key] = picks.mapTo(linkedSetOf()) { it.uri }
        // Bytes count a URI only on its first insertion into all, and negative sizes count as 0.
        picks.forEach { if (all.add(it.uri)) bytes += it.bytes.coerceAtLeast(0L) }
    }
    return SmartSelectionPlan(byGroup, all, bytes)
}
