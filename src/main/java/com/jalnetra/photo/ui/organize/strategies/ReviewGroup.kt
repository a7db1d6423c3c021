/*
 * Groups photos under a key. Confidence defaults to the lowest similarityConfidence among the
 * photos, or 0f when the list is empty.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.domain.MediaItem

data class ReviewGroup(
    val key: String,
    val photos: List<MediaItem>,
    val confidence: Float = photos.minOfOrNull { it.similarityConfidence } ?: 0f
)
