/*
 * Holds video size limits in decimal megabytes, where 1 MB is 1,000,000 bytes.
 */
package com.jalnetra.photo.domain

object VideoThreshold {
    const val MIN_MB = 50
    const val MAX_MB = 2048
    val PRESETS_MB = listOf(100, 200, 500, 1000)

    /**
     * The Long literal keeps the product in Long, so 2048 gives 2,048,000,000 without Int
     * overflow.
     */
    fun bytes(mb: Int): Long = mb * 1_000_000L
}
