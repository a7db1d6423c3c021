/*
 * Carries one similarity group, with a center URI, its member URIs, a confidence score and the
 * bytes that could be reclaimed.
 */
package com.jalnetra.photo.domain

data class SimilarityGroupResult(
    val id: String,
    val centerUri: String,
    val memberUris: List<String>,
    val confidence: Double,
    val reclaimableBytes: Long,
)
