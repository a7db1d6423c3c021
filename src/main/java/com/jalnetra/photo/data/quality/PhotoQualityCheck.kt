package com.jalnetra.photo.data.quality

import android.content.Context
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.room.withTransaction
import com.jalnetra.photo.data.MotionPhotoDetector
import com.jalnetra.photo.data.local.MotionCacheEntity
import com.jalnetra.photo.data.local.PhotoQualityEntity
import com.jalnetra.photo.data.local.SimilarityFeatureEntity
import com.jalnetra.photo.domain.MediaItem
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

object PhotoQualityCheck {
    const val VERSION = 2
    const val VALIDATED = false
    /**
     * Each chunk runs one coroutine per item, so this caps concurrent analyses and the size of
     * each transaction.
     */
    private const val URI_CHUNK = 400
    private val mutex = Mutex()

    /** progress = (done, total) */
    val progress = MutableStateFlow(0 to 0)
    val message = MutableStateFlow("")

    private val supported = setOf("image/jpeg", "image/png", "image/webp", "image/heic", "image/heif")

    fun visibleInUi(): Boolean = VALIDATED

    /**
     * Any change to size or modification time makes stored results stale. For example, size 2048
     * and dateModified 5 give "2048:5".
     */
    fun signature(item: MediaItem): String = "${item.size}:${item.dateModified}"

    suspend fun run(
        context: Context,
        items: List<MediaItem>,
        forceRebuild: Boolean = false
    ) = mutex.withLock {
        withContext(Dispatchers.IO) {
            PhotoQualityCheckRunBlock(context, items, forceRebuild)(this)
        }
    }

    suspend fun analyze(context: Context, items: List<MediaItem>, force: Boolean = false) = run(context, items, force)

    // ---- per-photo decision ----

    internal data class Checked(
        val row: PhotoQualityEntity,
        val motion: MotionCacheEntity?
    )

    internal class Timings {
        val motion = AtomicLong()
        val decode = AtomicLong()
        val compute = AtomicLong()
    }

    internal suspend fun analyze(
        context: Context,
        item: MediaItem,
        previous: PhotoQualityEntity?,
        motionCache: MotionCacheEntity?,
        similarity: SimilarityFeatureEntity?,
        timing: Timings,
        reusedSimilarity: AtomicInteger,
        allowSimilarityReuse: Boolean
    ): Checked {
        var label = "ERROR"
        var reason = "文件暂时无法检查"
        var confidence = 0.0
        var newMotionCache: MotionCacheEntity? = null
        try {
            if (item.isScreenshot || item.mimeType !in supported) {
                label = "SKIPPED"
                reason = "截图或暂不支持的格式"; confidence = 0.0
            } else {
                val phase = SystemClock.elapsedRealtime()
                val sig = signature(item)
                // A cached motion result counts only if its signature still matches and its state
                // is known; a null state is detected again.
                val fromCache = motionCache?.signature == sig && motionCache?.motion != null
                val motion = if (fromCache) motionCache?.motion else {
                    MotionPhotoDetector.analysisDetectionState(context, item)
                        .also { newMotionCache = MotionCacheEntity(item.uri.toString(), sig, it, System.currentTimeMillis()) }
                }
                timing.motion.addAndGet(SystemClock.elapsedRealtime() - phase)
                when (motion) {
                    true -> {
                        label = "SKIPPED"
                        reason = "动态照片不参与画面质量分析"
                    }
                    false -> {
                        // The pixel check is skipped only for READY features of the same file
                        // version that already look clearly acceptable; that shortcut always
                        // records confidence 0.55.
                        if (
                            allowSimilarityReuse &&
                            similarity != null &&
                            similarityMatches(item, similarity) &&
                            clearlyAcceptableFromSimilarity(
                                similarity.sharpness,
                                similarity.exposure
                            )
                        ) {
                            reusedSimilarity.incrementAndGet()
                            label = "NONE"
                            confidence = 0.55
                            reason = "未发现明显异常"
                        } else {
                        val verdict = inspectPixels(context, item, timing)
                        label = verdict.category
                        reason = verdict.reason
                        confidence = verdict.confidence
                        }
                    }
                    // An undetermined motion state is stored as ERROR, which the pending filter
                    // re-checks on the next run.
                    null -> {
                        label = "ERROR"
                        reason = "动态照片类型暂时无法确认，稍后重试"
                    }
                }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            label = "ERROR"
            reason = "文件暂时无法检查"
            confidence = 0.0
        }
        val row = PhotoQualityEntity(
            uri = item.uri.toString(),
            signature = signature(item),
            qualityCheckVersion = VERSION,
            qualityLabel = label,
            qualityReason = reason,
            decision = if (previous?.signature == signature(item)) previous.decision ?: "PENDING" else "PENDING",
            testedAt = System.currentTimeMillis(),
            qualityConfidence = confidence
        )
        return Checked(row, newMotionCache)
    }

    private fun similarityMatches(
        item: MediaItem,
        feature: SimilarityFeatureEntity?
    ): Boolean = feature != null &&
        feature.status == "READY" &&
        feature.mediaSize == item.size &&
        feature.dateModified == item.dateModified

    /** Decode a bounded preview and run lightweight quality probes. */
    private suspend fun inspectPixels(
        context: Context,
        item: MediaItem,
        timing: Timings
    ): QualityVerdict {
        val phase = SystemClock.elapsedRealtime()
        val sampleSize = qualitySampleSize(item.width, item.height).let { indexed ->
            if (indexed != 0) indexed else {
                val bounds = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
                context.contentResolver.openInputStream(item.uri)?.use {
                    BitmapFactory.decodeStream(it, null, bounds)
                }
                check(bounds.outWidth > 0 && bounds.outHeight > 0)
                qualitySampleSize(bounds.outWidth, bounds.outHeight)
            }
        }
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = false
            // inSampleSize below 1 is not a valid downscale, so it is raised to 1.
            inSampleSize = sampleSize.coerceAtLeast(1)
        }
        val bitmap = context.contentResolver.openInputStream(item.uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: error("Unavailable")
        timing.decode.addAndGet(SystemClock.elapsedRealtime() - phase)
        val computePhase = SystemClock.elapsedRealtime()

        val rgba = Mat()
        val gray = Mat()
        val black = Mat()
        val bright = Mat()
        return try {
            coroutineContext.ensureActive()
            Utils.bitmapToMat(bitmap, rgba)
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
            // Sharpness is the Laplacian variance of each cell of a 3x3 grid. Cell bounds use
            // integer division, so 1000 rows split as 0..333, 333..666 and 666..1000. A standard
            // deviation of 12 gives 144.
            val blurSamples = buildList(9) {
                for (row in 0 until 3) for (col in 0 until 3) {
                        val roi = gray.submat(
                            row * gray.rows() / 3,
                            (row + 1) * gray.rows() / 3,
                            col * gray.cols() / 3,
                            (col + 1) * gray.cols() / 3
                        )
                        val laplacian = Mat()
                        val mean = MatOfDouble()
                        val deviation = MatOfDouble()
                        try {
                            Imgproc.Laplacian(roi, laplacian, CvType.CV_64F)
                            Core.meanStdDev(laplacian, mean, deviation)
                            val stdDev = deviation.toArray()[0]
                            add(stdDev * stdDev)
                        } finally {
                            roi.release()
                            laplacian.release()
                            mean.release()
                            deviation.release()
                        }
                    }
            }
            // The masks mark near-black pixels (below 10) and near-white pixels (above 245).
            // countNonZero over the pixel count gives each ratio, and an empty image yields 0.
            Core.compare(gray, Scalar(10.0), black, Core.CMP_LT)
            Core.compare(gray, Scalar(245.0), bright, Core.CMP_GT)
            val total = gray.rows() * gray.cols()
            qualityVerdict(QualitySample(
                sharpness = blurSamples,
                darkRatio = if (total == 0) 0.0 else Core.countNonZero(black).toDouble() / total,
                lightRatio = if (total == 0) 0.0 else Core.countNonZero(bright).toDouble() / total,
                mean = Core.mean(gray).`val`[0] / 255.0
            ))
        } finally {
            // Native buffers and the bitmap are freed even when a probe throws or the coroutine is
            // cancelled.
            bitmap.recycle()
            rgba.release(); gray.release(); black.release(); bright.release()
            timing.compute.addAndGet(SystemClock.elapsedRealtime() - computePhase)
        }
    }
}
