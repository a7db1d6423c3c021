/*
 * Turns a measured photo sample into a category, reason text and confidence, and supplies the
 * related policy checks: whether a stored result can be reused, how far to downsample before
 * sampling, and how many analyses run at once. qualityVerdict tests its rules in a fixed order:
 * nearly all black or white, then too dark, then too bright, then blur, and otherwise NONE. A
 * private helper computes the confidence for each verdict.
 */
package com.jalnetra.photo.data.quality

import com.jalnetra.photo.data.local.PhotoQualityEntity
import kotlin.math.abs

/**
 * A stored row is reused only when its signature and version both match. ERROR rows are always
 * recomputed, and so are SKIPPED rows carrying that exact reason text. A null row returns false.
 */
internal fun reusableQuality(row: PhotoQualityEntity?, signature: String, version: Int): Boolean {
    return row != null && row.signature == signature && row.version == version &&
        row.category != "ERROR" &&
        (row.category != "SKIPPED" ||
            row.reason != "截图、动态照片或暂不支持的格式")
}

internal fun qualityVerdict(sample: QualitySample): QualityVerdict {
    if (sample.sharpness.isEmpty()) return QualityVerdict("ERROR", "文件暂时无法检查", 0.0)
    val maxSharpness = sample.sharpness.max()
    // Index 4 is read as the centre and 0, 2, 6 and 8 as the corners of a 3x3 grid. Shorter lists
    // fall back to the maximum sharpness or to 0.
    val centerSharpness = sample.sharpness.getOrElse(4) { maxSharpness }
    val edgeAverage = listOf(
        sample.sharpness.getOrElse(0) { 0.0 },
        sample.sharpness.getOrElse(2) { 0.0 },
        sample.sharpness.getOrElse(6) { 0.0 },
        sample.sharpness.getOrElse(8) { 0.0 },
    ).average()
    val brightness = sample.mean.coerceIn(0.0, 1.0)
    // Dark frames get their sharpness scaled up before the softness test. For example, a mean of
    // 0.2 gives a scale of 0.571, so a sharpness of 10 becomes 17.5. The scale has a floor of 0.45
    // and is 1 from a mean of 0.35 upward.
    val brightnessScale = (brightness / 0.35).coerceIn(0.45, 1.0)
    val normalized = sample.sharpness.map { it / brightnessScale }
    val everyLocationSoft = normalized.all { it < 18.0 }
    val everyLocationNearlyFlat = sample.sharpness.all { it < 10.0 }
    // A centre that is clearly sharper than the corners vetoes BLUR, even when every region is
    // soft.
    val localContrast = centerSharpness >= 14.0 && centerSharpness >= edgeAverage * 1.6
    val clippedRatio = maxOf(sample.darkRatio, sample.lightRatio)
    // Order decides ties: a frame that matches several rules gets the earliest category.
    return when {
        (sample.darkRatio > 0.995 || sample.lightRatio > 0.995) && everyLocationNearlyFlat -> {
            // Confidence climbs linearly as the clipped ratio goes from 0.995 to 1.0, with a floor
            // of 0.55.
            QualityVerdict(
                "ACCIDENTAL",
                "画面接近纯黑或纯白，且缺少细节",
                ((clippedRatio - 0.995) / 0.005).coerceIn(0.55, 1.0),
            )
        }
        // 过曝/天空不应被判模糊；这里只报明确亮度问题。
        sample.darkRatio > 0.94 && maxSharpness < 40.0 && brightness < 0.18 -> {
            QualityVerdict(
                "EXPOSURE",
                "画面整体过暗，细节很少",
                exposureConfidence(sample.darkRatio, maxSharpness, brightness, under = true),
            )
        }
        sample.lightRatio > 0.94 && maxSharpness < 40.0 && brightness > 0.82 -> {
            QualityVerdict(
                "EXPOSURE",
                "画面整体过亮，细节很少",
                exposureConfidence(sample.lightRatio, maxSharpness, brightness, under = false),
            )
        }
        everyLocationSoft && !localContrast && brightness in 0.22..0.82 &&
            sample.darkRatio < 0.70 && sample.lightRatio < 0.70 -> {
            // For example, a highest normalized sharpness of 9 gives (18 - 9) / 18 = 0.5.
            QualityVerdict(
                "BLUR",
                "多个画面区域的清晰度均较低，请检查原图",
                ((18.0 - normalized.max()) / 18.0).coerceIn(0.40, 1.0),
            )
        }
        else -> QualityVerdict(
            "NONE",
            "未发现明显异常",
            noneConfidence(sample, maxSharpness, brightness, everyLocationSoft),
        )
    }
}

private fun exposureConfidence(
    extremeRatio: Double,
    maxSharpness: Double,
    brightness: Double,
    under: Boolean,
): Double {
    val ratioPart = ((extremeRatio - 0.94) / 0.06).coerceIn(0.0, 1.0)
    val softPart = (1.0 - maxSharpness / 40.0).coerceIn(0.0, 1.0)
    val toneDistancePart = ((if (under) 0.18 - brightness else brightness - 0.82) / 0.18)
        .coerceIn(0.0, 1.0)
    // Example for a dark frame with ratio 0.97, max sharpness 20 and brightness 0.09: each part is
    // 0.5, so the result is 0.5 × 0.55 + 0.45 = 0.725.
    return ((ratioPart * 0.5 + softPart * 0.3 + toneDistancePart * 0.2) * 0.55 + 0.45)
        .coerceIn(0.45, 1.0)
}

private fun noneConfidence(
    sample: QualitySample,
    maxSharpness: Double,
    brightness: Double,
    everyLocationSoft: Boolean,
): Double {
    val clipMargin = (0.94 - maxOf(sample.darkRatio, sample.lightRatio)).coerceAtLeast(0.0)
    val detailMargin = if (everyLocationSoft) 0.0 else (maxSharpness - 18.0).coerceAtLeast(0.0)
    val toneCenterMargin = 1.0 - abs(brightness - 0.5) * 2.0
    // Starts from 0.42 and adds headroom below clipping, up to 0.25 for detail above 18, and up to
    // 0.12 for brightness near mid-grey, then clamps to 0.40–0.95.
    return (clipMargin * 0.8 + 0.42 +
        (detailMargin / 80.0).coerceAtMost(0.25) +
        toneCenterMargin * 0.12).coerceIn(0.40, 0.95)
}

internal fun qualitySampleSize(width: Int, height: Int, targetPx: Int = 1024): Int {
    // Non-positive dimensions return 0, which is not a usable factor.
    if (width <= 0 || height <= 0) return 0
    var size = 1
    val longEdge = maxOf(width, height)
    // Doubles a power-of-two factor until the long edge fits targetPx. For example, 4000 px gives
    // 4, because 4000 / 4 = 1000.
    while (longEdge / size > targetPx && size <= Int.MAX_VALUE / 2) size *= 2
    return size
}

internal fun clearlyAcceptableFromSimilarity(sharpness: Double, exposure: Double): Boolean {
    return sharpness >= 220.0 && exposure in 0.28..0.72
}

internal fun qualityConcurrency(
    lowMemory: Boolean,
    heapBytes: Long,
    processors: Int,
): Int {
    // Returns only 1, 2 or 3. Getting 3 requires at least 512 MiB of heap and 6 processors.
    if (lowMemory || heapBytes < 256L * 1024 * 1024 || processors < 4) return 1
    return if (heapBytes >= 512L * 1024 * 1024 && processors >= 6) 3 else 2
}
