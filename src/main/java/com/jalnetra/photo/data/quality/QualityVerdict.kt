/*
 * Output of qualityVerdict: category string, reason text and confidence score.
 */
package com.jalnetra.photo.data.quality

internal data class QualityVerdict(
    val category: String,
    val reason: String,
    val confidence: Double,
)
