/*
 * Decides whether free internal storage can hold a compression batch. It works from per-item
 * output estimates, the largest single output scaled up, and a fixed reserve. It reads the free
 * space on the volume that holds filesDir, then hands the numbers to evaluateEstimates, which can
 * be tested directly with any free-space figure.
 */
package com.jalnetra.photo.data

import android.content.Context
import android.os.StatFs
import com.jalnetra.photo.domain.MediaItem

object CompressionStorageGuard {
    private const val SAFETY_RESERVE_BYTES = 512L * 1024L * 1024L
    private const val PUBLISH_OVERHEAD_NUMERATOR = 12L
    private const val PUBLISH_OVERHEAD_DENOMINATOR = 10L

    fun evaluate(
        context: Context,
        items: List<MediaItem>,
        profile: CompressionProfile?
    ): CompressionStorageCheck {
        val effectiveProfile = profile ?: CompressionProfile.BALANCED
        // Items that share a URI are counted only once.
        val distinctItems = items.distinctBy { item -> item.uri }
        val estimates = distinctItems.map(effectiveProfile::estimateOutputSize)
        val available = StatFs(context.filesDir.path).availableBytes
        return evaluateEstimates(available, estimates)
    }

    fun evaluateEstimatedOutputs(
        context: Context,
        estimatedOutputs: List<Long>
    ): CompressionStorageCheck =
        evaluateEstimates(
            availableBytes = StatFs(context.filesDir.path).availableBytes,
            estimatedOutputs = estimatedOutputs
        )

    internal fun evaluateEstimates(
        availableBytes: Long,
        estimatedOutputs: List<Long>
    ): CompressionStorageCheck {
        // An estimate of zero or less counts as one byte, so each target still adds to the total
        // and the count.
        val estimates = estimatedOutputs.map { estimate -> estimate.coerceAtLeast(1L) }
        val estimatedTotal = estimates.fold(0L, ::saturatedAdd)
        val largestOutput = estimates.maxOrNull() ?: 0L
        // Adds 1.2 times the largest output on top. For estimates of 100 and 300, the total is 400
        // and this overhead is 360, so the requirement is 760 plus 512 MiB.
        val publishOverhead = saturatedMultiply(largestOutput, PUBLISH_OVERHEAD_NUMERATOR) /
            PUBLISH_OVERHEAD_DENOMINATOR
        val required = saturatedAdd(
            saturatedAdd(estimatedTotal, publishOverhead),
            SAFETY_RESERVE_BYTES
        )
        return CompressionStorageCheck(
            availableBytes = availableBytes.coerceAtLeast(0L),
            requiredBytes = required,
            estimatedOutputBytes = estimatedTotal,
            targetCount = estimates.size
        )
    }

    /**
     * Stops at Long.MAX_VALUE instead of wrapping to a negative value, so a huge estimate can only
     * make the check fail.
     */
    private fun saturatedAdd(left: Long, right: Long): Long =
        if (left > Long.MAX_VALUE - right) Long.MAX_VALUE else left + right

    private fun saturatedMultiply(value: Long, multiplier: Long): Long =
        if (value > Long.MAX_VALUE / multiplier) Long.MAX_VALUE else value * multiplier
}
