package com.jalnetra.photo.data.local

/**
 * Generated equality depends on order, so (a, b) and (b, a) compare unequal.
 */
data class SimilarityRejectionEntity(
    val leftUri: String,
    val rightUri: String
)
