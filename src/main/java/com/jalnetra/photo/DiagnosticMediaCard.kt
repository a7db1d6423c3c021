/*
 * Data class for one card's image: source dimensions, byte size, requested target pixels, and
 * decode results that default to null.
 */
package com.jalnetra.photo

data class DiagnosticMediaCard(
    val mediaKey: String,
    val cardIndex: Int,
    val sourceWidth: Int,
    val sourceHeight: Int,
    val sizeBytes: Long,
    val requestedTargetPx: Int,
    val decodedTargetPx: Int? = null,
    val decodedWidth: Int? = null,
    val decodedHeight: Int? = null,
    val byteCount: Int? = null
)
