/*
 * Sets the rules for screenshot text recognition: when a stored result must be redone, how a tall
 * image is cut into overlapping bands and downsampled, which overlap lines are dropped as repeats,
 * and how many recognitions run at once.
 */
package com.jalnetra.photo.data.ocr

import com.jalnetra.photo.data.local.ScreenshotTextEntity

object ScreenshotOcrPolicy {
    const val MAX_INPUT_SIDE = 1920
    const val SOURCE_BAND = 3840
    const val SOURCE_OVERLAP = 192

    /**
     * A stored result is reused only when it has the same signature and model version and its
     * status is COMPLETE.
     */
    fun needsRecognition(previous: ScreenshotTextEntity?, signature: String, version: Int): Boolean =
        previous == null || previous.signature != signature ||
            previous.modelVersion != version || previous.status != "COMPLETE"

    fun sampleSize(width: Int, bandHeight: Int, maxSide: Int = MAX_INPUT_SIDE): Int {
        var sample = 1
        val max = maxOf(width.coerceAtLeast(1), bandHeight.coerceAtLeast(1))
        // The sample is a power of two; for example, with width 1080 and band 3840, 3840/1 exceeds
        // 1920 but 3840/2 does not, so the result is 2.
        while (max / sample > maxSide) sample *= 2
        return sample
    }

    fun bandBottom(top: Int, imageHeight: Int, band: Int = SOURCE_BAND): Int =
        minOf(top + band, imageHeight.coerceAtLeast(0))

    /**
     * Returns imageHeight once a band reaches the bottom, which ends the banding; otherwise the
     * next band starts 192 rows earlier.
     */
    fun nextBandTop(bottom: Int, imageHeight: Int, overlap: Int = SOURCE_OVERLAP): Int =
        if (bottom >= imageHeight) imageHeight else (bottom - overlap).coerceAtLeast(0)

    /** 非首个分带中，位于重叠区内且已在最近 12 行中出现的文字视为重复。 */
    fun isOverlapDuplicate(band: Int, boxBottom: Int?, sample: Int, line: String, recent: List<String>, overlap: Int = SOURCE_OVERLAP): Boolean =
        band > 0 && boxBottom != null && boxBottom * sample < overlap && recent.takeLast(12).contains(line)

    fun concurrency(lowMemory: Boolean, heapBytes: Long, processors: Int): Int {
        if (lowMemory || heapBytes < 256L * 1024 * 1024 || processors < 4) return 2
        return if (heapBytes >= 512L * 1024 * 1024 && processors >= 6) 4 else 3
    }
}
