package com.jalnetra.photo.ui.organize.strategies

/**
 * Carries deleted count, deleted bytes and remaining count as one value.
 */
data class SimilarityDeleteResult(
    val deletedCount: Int,
    val deletedBytes: Long,
    val remainingCount: Int,
)
