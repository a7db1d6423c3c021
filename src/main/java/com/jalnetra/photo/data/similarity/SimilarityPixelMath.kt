/*
 * Maps a packed RGB pixel, ignoring any alpha bits, to one of 64 bins: 16 hue sectors of 22.5
 * degrees, each split into 4 saturation levels, giving the bin hue * 4 + saturation.
 */
package com.jalnetra.photo.data.similarity

import kotlin.math.max
import kotlin.math.min

/**
 * Conservative quantised HSV buckets (16 hues by 4 saturations).
 */
internal object SimilarityPixelMath {
    fun hsvBin(pixel: Int): Int {
        val red = pixel ushr 16 and 0xFF
        val green = pixel ushr 8 and 0xFF
        val blue = pixel and 0xFF
        val maximum = max(red, max(green, blue))
        val chroma = maximum - min(red, min(green, blue))
        // Saturation is chroma / max scaled by 4 and floored, then capped at 3. For example, (200,
        // 100, 100) has chroma 100, so 400 / 200 gives level 2.
        val saturationBin = if (maximum == 0) 0 else min(3, chroma * 4 / maximum)
        val degrees = when {
            chroma == 0 -> 0.0
            maximum == red -> (green - blue) * 60.0 / chroma
            maximum == green -> 60.0 * ((blue - red) / chroma.toDouble() + 2)
            else -> 60.0 * ((red - green) / chroma.toDouble() + 4)
        }.let { if (it < 0.0) it + 360.0 else it }
        // For example, pure red (255, 0, 0) gives 0 degrees and saturation level 3, which is bin
        // 3. Any grey has zero chroma and lands in bin 0.
        val hueBin = min(15, (degrees / 22.5).toInt())
        return hueBin * 4 + saturationBin
    }
}
