/*
 * Pixel rectangle given by its top-left corner and its size, as built by CompareRegionPolicy.
 */
package com.jalnetra.photo.data.similarity

internal data class CompareRoi(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
