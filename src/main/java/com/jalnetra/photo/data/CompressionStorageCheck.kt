/*
 * Holds the result of a storage estimate for a compression batch.
 */
package com.jalnetra.photo.data

data class CompressionStorageCheck(
    val availableBytes: Long,
    val requiredBytes: Long,
    val estimatedOutputBytes: Long,
    val targetCount: Int
) {
    val sufficient: Boolean
        get() = availableBytes >= requiredBytes
}
