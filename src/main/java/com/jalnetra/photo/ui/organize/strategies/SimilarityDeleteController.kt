package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.domain.MediaItem

/**
 * Bundles the busy flag with the callback that starts deleting items.
 */
internal class SimilarityDeleteController(
    val busy: Boolean,
    val start: (List<MediaItem>) -> Unit,
)
