package com.jalnetra.photo.data.local

/**
 * Without an explicit id, every instance gets id 1.
 */
data class SimilarityCandidateCursor(
    val id: Int = 1,
    val fingerprint: String,
    val processed: Int,
)
