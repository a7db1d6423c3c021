/*
 * Bundles the review groups with three alternative orderings and the key and URI sets of grouped
 * items.
 */
package com.jalnetra.photo.ui.organize.strategies

data class ReviewListSnapshot(
    val groups: List<ReviewGroup>,
    val bySave: List<ReviewGroup>,
    val byCount: List<ReviewGroup>,
    val byDate: List<ReviewGroup>,
    val itemGroupKeys: Set<String> = emptySet(),
    val itemGroupUris: Set<String> = emptySet()
) {
    companion object {
        /**
         * A shared blank snapshot: every list is empty and both sets keep their empty defaults.
         */
        val Empty = ReviewListSnapshot(emptyList(), emptyList(), emptyList(), emptyList())
    }
}
