/*
 * Input to qualityVerdict: per-region sharpness, dark and light ratios, mean brightness.
 */
package com.jalnetra.photo.data.quality

internal data class QualitySample(
    val sharpness: List<Double>,
    val darkRatio: Double,
    val lightRatio: Double,
    val mean: Double,
)
