/*
 * Compares images by the Hamming distance of 64-bit hashes and by the Pearson correlation of
 * 64-bin colour histograms. Histograms are stored as strings in one of two forms: "q1:" followed
 * by Base64 of 16-bit big-endian bin values, or 64 comma-separated decimals. parseHistogram
 * accepts both forms, while encodeHistogram writes only the compact one. Malformed input of any
 * kind parses to an empty array, and colorCorrelation turns that into 0.0.
 */
package com.jalnetra.photo.data.similarity

import java.util.Base64
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Small deterministic numeric helpers for hashes and colour histograms. */
internal object SimilarityMath {
    private const val COMPACT_HISTOGRAM_PREFIX = "q1:"
    private const val HISTOGRAM_BINS = 64

    /**
     * Counts the bits that differ between the two hashes: 0 means equal hashes and 64 is the
     * largest possible result.
     */
    fun hammingDistance(a: Long, b: Long): Int = java.lang.Long.bitCount(a xor b)

    fun colorCorrelation(a: String, b: String): Double =
        colorCorrelation(parseHistogram(a), parseHistogram(b))

    fun parseHistogram(value: String): DoubleArray {
        if (value.isBlank()) return doubleArrayOf()
        if (value.startsWith(COMPACT_HISTOGRAM_PREFIX)) {
            val bytes = runCatching {
                Base64.getDecoder().decode(value.removePrefix(COMPACT_HISTOGRAM_PREFIX))
            }.getOrNull() ?: return doubleArrayOf()
            // The compact form needs exactly 128 bytes, two per bin with the high byte first.
            if (bytes.size != HISTOGRAM_BINS * 2) return doubleArrayOf()
            // For example, the bytes 0x80, 0x00 give 32768 / 65535, which is about 0.50.
            return DoubleArray(HISTOGRAM_BINS) { index ->
                val high = (bytes[index * 2].toInt() and 0xFF) shl 8
                val low = bytes[index * 2 + 1].toInt() and 0xFF
                (high or low) / 65535.0
            }
        }
        val parts = value.split(',')
        if (parts.size != HISTOGRAM_BINS) return doubleArrayOf()
        return DoubleArray(HISTOGRAM_BINS) { index ->
            parts[index].toDoubleOrNull() ?: return doubleArrayOf()
        }
    }

    fun encodeHistogram(values: DoubleArray): String {
        if (values.size != HISTOGRAM_BINS) return ""
        val bytes = ByteArray(HISTOGRAM_BINS * 2)
        values.forEachIndexed { index, value ->
            val scaled = (value.coerceIn(0.0, 1.0) * 65535.0).roundToInt()
            bytes[index * 2] = (scaled ushr 8).toByte()
            bytes[index * 2 + 1] = scaled.toByte()
        }
        return COMPACT_HISTOGRAM_PREFIX +
            Base64.getEncoder().encodeToString(bytes)
    }

    fun colorCorrelation(x: DoubleArray, y: DoubleArray): Double {
        if (x.size != HISTOGRAM_BINS || y.size != HISTOGRAM_BINS) return 0.0
        val xMean = x.average(); val yMean = y.average()
        var numerator = 0.0; var xVariance = 0.0; var yVariance = 0.0
        for (i in x.indices) {
            val xDelta = x[i] - xMean
            val yDelta = y[i] - yMean
            numerator += xDelta * yDelta
            xVariance += xDelta * xDelta
            yVariance += yDelta * yDelta
        }
        // The result lies in -1..1. A flat histogram has zero variance and yields 0.0 instead of a
        // division by zero.
        return if (xVariance == 0.0 || yVariance == 0.0) 0.0 else numerator / sqrt(xVariance * yVariance)
    }

}
