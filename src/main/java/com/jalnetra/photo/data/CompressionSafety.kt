/*
 * Keeps encoding progress at or below 95 and never lower than before, and checks whether two
 * durations agree within a tolerance.
 */
package com.jalnetra.photo.data

import kotlin.math.abs

internal object CompressionSafety {
    const val RESERVE_BYTES = 128L * 1024L * 1024L

    fun encodingProgress(reported: Int, previous: Int): Int =
        maxOf(previous.coerceIn(0, 95), reported.coerceIn(0, 100) * 95 / 100)

    /**
     * The tolerance is one percent of source, kept between 500 and 2_000: a source of 10_000
     * allows 500, and 300_000 allows 2_000.
     */
    fun durationsMatch(source: Long, output: Long): Boolean =
        source > 0L && output > 0L && abs(source - output) <= (source / 100L).coerceIn(500L, 2_000L)
}
