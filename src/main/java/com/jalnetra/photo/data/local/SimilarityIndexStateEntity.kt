package com.jalnetra.photo.data.local

/**
 * id defaults to 1, so every instance built without one shares that id.
 */
data class SimilarityIndexStateEntity(
    val id: Int = 1,
    val status: String,
    val processed: Int,
    val total: Int,
    val lastCompletedAt: Long,
    val message: String = ""
)
