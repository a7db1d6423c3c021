package com.jalnetra.photo.ui.organize.strategies

/** Tags of a pending categorization, with each item's previous tags and original paths. */
internal data class PendingCategorize(
    val tags: List<String>,
    val previousTags: Map<String, List<String>>,
    val originalPaths: Map<String, String>,
)
