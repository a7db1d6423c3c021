/*
 * Works out how far to downsample an image when decoding it to a bitmap and returns the sample
 * step with estimated size and memory. calculateBitmapDecodePlan first picks a power-of-two step
 * from the target side length. It then rebuilds the plan through buildPlan, doubling the step
 * until the pixel and byte caps hold. The private helpers keep that arithmetic from overflowing
 * Int or Long.
 */
package com.jalnetra.photo.ui.components

private const val DEFAULT_BITMAP_TARGET_PX = 1_080
private const val DEFAULT_BYTES_PER_PIXEL = 4
/**
 * The caps are 8,388,608 pixels and 33,554,432 bytes; at 4 bytes per pixel both bind at the same
 * area.
 */
private const val DEFAULT_MAX_DECODED_PIXELS = 8L * 1_024L * 1_024L
private const val DEFAULT_MAX_DECODED_BYTES = 32L * 1_024L * 1_024L

/**
 * Finds the largest power-of-two decode step that still leaves at least
 * [targetPx] pixels on the longest side, then keeps doubling the step while
 * the resulting area or estimated allocation exceeds the caps.
 */
fun calculateBitmapDecodePlan(
    srcW: Int,
    srcH: Int,
    targetPx: Int,
    maxPixels: Long = DEFAULT_MAX_DECODED_PIXELS,
    maxBytes: Long = DEFAULT_MAX_DECODED_BYTES,
    bytesPerPixel: Int = DEFAULT_BYTES_PER_PIXEL,
): BitmapDecodePlan {
    // A non-positive target falls back to 1080 and negative sides count as zero. A zero side
    // returns step 1 with zero pixels and bytes.
    val target = if (targetPx > 0) targetPx else DEFAULT_BITMAP_TARGET_PX
    val width = srcW.coerceAtLeast(0)
    val height = srcH.coerceAtLeast(0)
    if (width == 0 || height == 0) {
        return BitmapDecodePlan(
            targetPx = target,
            inSampleSize = 1,
            estimatedWidth = width,
            estimatedHeight = height,
            estimatedPixels = 0,
            estimatedBytes = 0,
        )
    }

    // Limits are floored at one pixel and one pixel's bytes.
    val safeBytesPerPixel = if (bytesPerPixel > 0) bytesPerPixel else DEFAULT_BYTES_PER_PIXEL
    val pixelLimit = maxPixels.coerceAtLeast(1L)
    val byteLimit = maxBytes.coerceAtLeast(safeBytesPerPixel.toLong())
    val longestSide = maxOf(width, height)
    var sample = 1
    // For example, 4000x3000 with target 1080 gives step 2 (2000x1500), because step 4 would leave
    // 1000 on the long side.
    while (canDouble(sample)) {
        val nextSample = sample * 2
        if (ceilDiv(longestSide, nextSample) < target) break
        sample = nextSample
    }

    var plan = buildPlan(target, width, height, sample, safeBytesPerPixel)
    // For example, 20000x20000 with target 20000 starts at step 1 and doubles to 8, where
    // 2500x2500 is 6,250,000 pixels and 25,000,000 bytes. Doubling also stops at 1x1.
    while ((plan.estimatedPixels > pixelLimit || plan.estimatedBytes > byteLimit) &&
        (plan.estimatedWidth > 1 || plan.estimatedHeight > 1) &&
        canDouble(sample)
    ) {
        sample *= 2
        plan = buildPlan(target, width, height, sample, safeBytesPerPixel)
    }
    return plan
}

private fun buildPlan(
    targetPx: Int,
    width: Int,
    height: Int,
    sampleSize: Int,
    bytesPerPixel: Int,
): BitmapDecodePlan {
    val estimatedWidth = ceilDiv(width, sampleSize)
    val estimatedHeight = ceilDiv(height, sampleSize)
    val estimatedPixels = saturatedMultiply(
        estimatedWidth.toLong(),
        estimatedHeight.toLong(),
    )
    return BitmapDecodePlan(
        targetPx = targetPx,
        inSampleSize = sampleSize,
        estimatedWidth = estimatedWidth,
        estimatedHeight = estimatedHeight,
        estimatedPixels = estimatedPixels,
        estimatedBytes = saturatedMultiply(estimatedPixels, bytesPerPixel.toLong()),
    )
}

/**
 * Rounds up, so ceilDiv(1001, 2) = 501; the Long sum avoids Int overflow.
 */
private fun ceilDiv(value: Int, divisor: Int): Int =
    ((value.toLong() + divisor.toLong() - 1L) / divisor.toLong()).toInt()

/**
 * Clamps to Long.MAX_VALUE instead of wrapping; the zero check guards the division.
 */
private fun saturatedMultiply(left: Long, right: Long): Long =
    when {
        left == 0L || right == 0L -> 0L
        left > Long.MAX_VALUE / right -> Long.MAX_VALUE
        else -> left * right
    }

/**
 * True up to 1,073,741,823, so doubling stays within Int.
 */
private fun canDouble(value: Int): Boolean =
    value <= Int.MAX_VALUE / 2
