/*
 * Defines three compression presets, each with a short-edge height cap, a fallback size ratio and
 * target video and audio bitrates. They give the output height, short edge and estimated file size
 * for a source. recommendedFor picks a preset from the source's short edge.
 */
package com.jalnetra.photo.data

import com.jalnetra.photo.domain.MediaItem
import kotlin.math.roundToInt

enum class CompressionProfile(
    val label: String,
    val height: Int,
    val ratio: Double,
    private val targetVideoBitrate: Long,
    private val targetAudioBitrate: Long,
) {
    LIGHT("轻度", 1080, 0.72, 2_000_000, 128_000),
    BALANCED("均衡", 720, 0.55, 850_000, 112_000),
    COMPACT("极省空间", 480, 0.35, 450_000, 96_000);

    fun targetHeightFor(item: MediaItem): Int = targetHeightFor(item.width, item.height)

    /**
     * Scales so that the short edge reaches the cap without upscaling. For BALANCED, 1920x1080
     * scales by 720/1080 to height 720, and portrait 1080x1920 to height 1280.
     */
    fun targetHeightFor(width: Int, height: Int): Int {
        if (width <= 0 || height <= 0) return this.height
        val limitShortEdge = minOf(this.height, minOf(width, height))
        val rawScale = limitShortEdge.toDouble() / minOf(width, height)
        return (height * rawScale).roundToInt().coerceIn(1, height)
    }

    fun targetShortEdgeFor(item: MediaItem): Int = targetShortEdgeFor(item.width, item.height)

    fun targetShortEdgeFor(width: Int, height: Int): Int =
        if (width > 0 && height > 0) minOf(this.height, minOf(width, height)) else this.height

    fun estimateOutputSize(item: MediaItem): Long =
        estimateOutputSize(item.size, item.durationMs, item.width, item.height)

    /**
     * With no duration, the estimate is the source size times ratio. Otherwise, for BALANCED at
     * 1920x1080, 60 s and 100 MB: scale 1.0, planned 962000 bps, source 13.3 Mbps, so
     * 962000*60/8*1.04 ≈ 7.5 MB, capped at 95% of the source. The video scale is clamped to
     * 0.5..1.0.
     */
    internal fun estimateOutputSize(sourceSize: Long, durationMs: Long, width: Int, height: Int): Long {
        if (durationMs <= 0L) return (sourceSize * ratio).toLong()
        val scale = (targetShortEdgeFor(width, height).coerceAtLeast(1).toDouble() / this.height)
            .coerceIn(0.5, 1.0)
        val plannedTotal = (targetVideoBitrate * scale + targetAudioBitrate).toLong()
        val seconds = durationMs / 1000.0
        // Never plan a bitrate above the source's own average bitrate.
        val sourceTotal = if (sourceSize > 0L && seconds > 0.0) (sourceSize * 8.0 / seconds).toLong() else Long.MAX_VALUE
        val constrainedTotal = minOf(plannedTotal, (sourceTotal * 0.92).toLong())
        val container = 1.04
        return (constrainedTotal * seconds / 8 * container).toLong()
            .coerceIn(1L, (sourceSize * 0.95).toLong().coerceAtLeast(1L))
    }

    fun estimateOutputRange(item: MediaItem): LongRange {
        val target = estimateOutputSize(item)
        val upper = (item.size * 0.98).toLong().coerceAtLeast(1L)
        val lower = (target * 0.75).toLong().coerceAtLeast(1L)
        return lower..(target * 1.3).toLong().coerceIn(lower, upper)
    }

    companion object {
        fun recommendedFor(item: MediaItem): CompressionProfile = recommendedFor(item.width, item.height)

        fun recommendedFor(width: Int, height: Int): CompressionProfile {
            // Invalid dimensions give BALANCED. A short edge of 2160 or more gives LIGHT, 1080 to
            // 2159 gives BALANCED, and smaller gives COMPACT.
            if (width <= 0 || height <= 0) return BALANCED
            return when (minOf(width, height)) {
                in 2160..Int.MAX_VALUE -> LIGHT
                in 1080 until 2160 -> BALANCED
                else -> COMPACT
            }
        }
    }
}
