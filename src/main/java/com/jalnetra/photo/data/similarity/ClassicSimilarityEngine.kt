package com.jalnetra.photo.data.similarity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.diagnostics.MediaAccessDiagnostics
import com.jalnetra.photo.data.diagnostics.SimilarityFailureCounts
import com.jalnetra.photo.data.local.SimilarityFeatureEntity
import com.jalnetra.photo.data.local.SimilarityFeatureRow
import com.jalnetra.photo.domain.CandidatePair
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.PairVerification
import com.jalnetra.photo.domain.SimilarityGroupResult

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.calib3d.Calib3d
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.KeyPoint
import org.opencv.core.Mat
import org.opencv.core.MatOfDMatch
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfKeyPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.features2d.BFMatcher
import org.opencv.features2d.ORB
import org.opencv.imgproc.Imgproc

class ClassicSimilarityEngine(
    private val context: Context,
    private val diagnosticId: String? = null
) : SimilarityEngine {

    /**
     * Runs before the property initialisers below, so OpenCV is loaded before any Mat exists.
     */
    init { ensureOpenCv() }

    private val decodeNanos = AtomicLong()
    private val orbNanos = AtomicLong()
    private val decodeAttempts = AtomicInteger()
    private val thumbnailNanos = AtomicLong()
    private val histogramNanos = AtomicLong()
    private val grayNanos = AtomicLong()
    private val hashNanos = AtomicLong()
    private val qualityNanos = AtomicLong()
    private val croppedThumbnails = AtomicInteger()
    private val decodeFailures = SimilarityFailureCounts()
    private val marginalAcceptLogs = AtomicInteger()
    private val marginalRejectLogs = AtomicInteger()

    /**
     * Holds at most 24 prepared images. close() frees their native Mats on eviction and on clear.
     */
    private val verificationCache = VerificationResourceCache<PreparedImage>(MAX_VERIFICATION_CACHE_ITEMS) { it.close() }

    internal fun decodeFailureStatistics(): Map<String, Any?> = decodeFailures.snapshot()

    private fun recordDecodeFailure(uri: Uri, stage: String, error: Throwable? = null) {
        // Diagnostics are best effort and never interrupt decoding.
        try {
            val reason = error?.javaClass?.simpleName ?: "decode_returned_null"
            // Logging goes ahead only when failure(...) returns true.
            if (!decodeFailures.failure(uri.toString(), stage, reason)) return
            MediaAccessDiagnostics.observe(context, "decode_failure", diagnosticId)
            // DecodeException exists only from API 28.
            val decoderError = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                (error as? android.graphics.ImageDecoder.DecodeException)?.error
            } else null
            val cause = error?.cause?.javaClass?.simpleName
            AppLogger.event("Similarity", "decode_failure", "observed", operationId = diagnosticId, fields = mapOf(
                "media" to AppLogger.mediaKey(uri),
                "stage" to stage,
                "reason" to reason,
                "cause" to cause,
                "decoderError" to decoderError,
                "appState" to AppLogger.currentAppState()
            ) + MediaAccessDiagnostics.currentFields())
        } catch (ignored: Exception) {
        } catch (ignored: OutOfMemoryError) {
        }
    }

    /**
     * Millisecond values are truncated from nanoseconds.
     */
    fun cacheStatistics(): Map<String, Any> = mapOf(
        "preparedImageCacheHits" to verificationCache.hits,
        "decodeAndOrbExtractions" to verificationCache.loads,
        "decodeAttempts" to decodeAttempts.get(),
        "decodeTotalMs" to decodeNanos.get() / 1_000_000L,
        "orbTotalMs" to orbNanos.get() / 1_000_000L,
        "featureThumbnailMs" to thumbnailNanos.get() / 1_000_000L,
        "featureHistogramMs" to histogramNanos.get() / 1_000_000L,
        "featureGrayMs" to grayNanos.get() / 1_000_000L,
        "featureHashMs" to hashNanos.get() / 1_000_000L,
        "featureQualityMs" to qualityNanos.get() / 1_000_000L,
        "croppedThumbnailRedecodes" to croppedThumbnails.get()
    )

    override suspend fun buildFeatures(item: MediaItem): SimilarityFeatureEntity = withContext(Dispatchers.Default) {
        var bitmap: Bitmap? = null
        var gray: Mat? = null
        try {
            val thumbnailStart = System.nanoTime()
            // error() throws, so a missing bitmap ends in the FAILED row below.
            bitmap = loadFeatureBitmap(item) ?: error("thumbnail failed")
            thumbnailNanos.addAndGet(System.nanoTime() - thumbnailStart)
            val histogramStart = System.nanoTime()
            val histogram = hsvHistogram(bitmap)
            histogramNanos.addAndGet(System.nanoTime() - histogramStart)
            val grayStart = System.nanoTime()
            gray = bitmapToGray(bitmap)
            grayNanos.addAndGet(System.nanoTime() - grayStart)
            val hashStart = System.nanoTime()
            val pHash = pHash(gray)
            val dHash = dHash(gray)
            val subjectSignature = subjectSignature(gray)
            hashNanos.addAndGet(System.nanoTime() - hashStart)
            val qualityStart = System.nanoTime()
            val sharpness = laplacianVariance(gray)
            val exposure = Core.mean(gray).`val`[0] / 255.0
            // The score is 1.0 at mid-grey and 0 at black or white. For example, exposure 0.75
            // gives 0.5.
            val exposureScore = 1.0 - kotlin.math.min(1.0, kotlin.math.abs(exposure - 0.5) * 2.0)
            // Saturates at 12 MP. For example, 4000x3000 gives 1.0 and 2000x1500 gives 0.25.
            val areaScore = kotlin.math.min(1.0, item.width.toDouble() * item.height / 12_000_000.0)
            // The non-favourite part is at most 45 + 25 + 30 = 100, so the 10000 bonus ranks every
            // favourite above every non-favourite. For example, sharpness 500 contributes 22.5.
            val quality = (if (item.isFavorite) 10_000.0 else 0.0) + sharpness.coerceAtMost(1000.0) / 1000.0 * 45.0 +
                exposureScore * 25.0 + areaScore * 30.0
            qualityNanos.addAndGet(System.nanoTime() - qualityStart)
            SimilarityFeatureEntity(
                mediaUri = item.uri.toString(), mediaSize = item.size, mediaDateModified = item.dateModified,
                featureVersion = 10,
                sha256 = CenterHashCodec.encode(subjectSignature.pHash, subjectSignature.dHash, subjectSignature.texture),
                pHash = pHash, dHash = dHash,
                colorHistogram = SimilarityMath.encodeHistogram(histogram), sharpness = sharpness,
                exposure = exposure, qualityScore = quality, width = item.width, height = item.height,
                dateTaken = item.dateTaken.takeIf { it > 0 } ?: item.added, isFavorite = item.isFavorite,
                processingState = "READY"
            )
        } catch (cancelled: CancellationException) {
            // Cancellation propagates. Every other error becomes a FAILED row instead of an
            // exception.
            throw cancelled
        } catch (error: Throwable) {
            // The failed row keeps size and modified date with zeroed features, and still carries
            // version 10.
            SimilarityFeatureEntity(
                mediaUri = item.uri.toString(), mediaSize = item.size, mediaDateModified = item.dateModified,
                featureVersion = 10,
                sha256 = "", pHash = 0, dHash = 0, colorHistogram = "", sharpness = 0.0, exposure = 0.0,
                qualityScore = 0.0, width = item.width, height = item.height,
                dateTaken = item.dateTaken.takeIf { it > 0 } ?: item.added, isFavorite = item.isFavorite,
                processingState = "FAILED", errorMessage = error.message ?: error.javaClass.simpleName
            )
        } finally {
            // Native and bitmap memory are freed on every path, including cancellation.
            gray?.release()
            bitmap?.takeIf { !it.isRecycled }?.recycle()
        }
    }

    override suspend fun findCandidates(
        features: List<SimilarityFeatureRow>,
        onProgress: suspend (checked: Int, total: Int) -> Unit
    ): List<CandidatePair> = CandidateFinder.find(features, onProgress)

    suspend fun findCandidates(
        features: List<SimilarityFeatureRow>,
        resumeFrom: Int,
        existingPairs: Set<Pair<String, String>>,
        onProgress: suspend (checked: Int, total: Int) -> Unit,
        onCheckpoint: suspend (nextStart: Int, pairs: Set<Pair<String, String>>) -> Unit
    ): List<CandidatePair> = CandidateFinder.find(
        features, resumeFrom, existingPairs.toMutableSet(), onProgress, onCheckpoint
    )

    override suspend fun verifyPair(left: SimilarityFeatureEntity, right: SimilarityFeatureEntity): PairVerification? =
        withContext(Dispatchers.Default) {
            currentCoroutineContext().ensureActive()
            // Ordering keeps the pair key independent of argument order.
            val orderedPair = ordered(left.mediaUri, right.mediaUri)
            // Shortcut only for an unpacked, non-empty signature string that matches exactly.
            // Failed features store an empty string and are excluded here. The pair is reported
            // with full scores and the exact flag set.
            if (left.sha256.isNotEmpty() && !CenterHashCodec.isPacked(left.sha256) &&
                left.sha256 == right.sha256
            ) {
                return@withContext PairVerification(
                    orderedPair.first, orderedPair.second, 1.0, 0, 1.0,
                    30, 1.0, 1.0, 1.0, true
                )
            }
            val pHashDistance = SimilarityMath.hammingDistance(left.pHash, right.pHash)
            val dHashDistance = SimilarityMath.hammingDistance(left.dHash, right.dHash)
            val colorCorrelation = SimilarityMath.colorCorrelation(left.colorHistogram, right.colorHistogram)
            val leftSignature = CenterHashCodec.decode(left.sha256)
            val rightSignature = CenterHashCodec.decode(right.sha256)
            // Int.MAX_VALUE when either signature fails to decode, so every "subjectDistance <=
            // 16" test below fails.
            val subjectDistance = if (leftSignature != null && rightSignature != null) {
                SimilarityMath.hammingDistance(leftSignature.pHash, rightSignature.pHash)
            } else Int.MAX_VALUE
            val lowTextureSubjectsAreInformative =
                leftSignature != null && rightSignature != null &&
                    CandidateMatchPolicy.isSubjectInformative(leftSignature.texture) &&
                    CandidateMatchPolicy.isSubjectInformative(rightSignature.texture)
            val sameSize = left.mediaSize == right.mediaSize
            if (NearDuplicateShortcut.shouldSkipGeometry(
                    pHashDistance, dHashDistance, sameSize, left.sharpness, right.sharpness
                )
            ) {
                // Geometry is skipped, so inlier, overlap and SSIM each count as 1.0. For example,
                // pHash distance 4 and colour 0.95 give 0.234375 + 0.1425 + 0.6 = 0.976875. The
                // 0.999 cap keeps 1.0 for the exact shortcut above.
                val similarity = (0.25 * (1.0 - pHashDistance / 64.0) +
                    0.15 * colorCorrelation + 0.20 + 0.15 + 0.25).coerceAtMost(0.999)
                return@withContext PairVerification(
                    orderedPair.first, orderedPair.second, similarity, pHashDistance,
                    colorCorrelation, 30, 1.0, 1.0, 1.0,
                    pHashDistance == 0 && sameSize
                )
            }
            val shortBurst = CandidateMatchPolicy.isBurstCandidate(
                gapMs = abs(left.dateTaken - right.dateTaken),
                pHashDistance = pHashDistance,
                colorCorrelation = colorCorrelation,
                aspectDelta = 0.0,
                leftSharpness = left.sharpness,
                rightSharpness = right.sharpness
            )
            // Burst candidates bypass canVerify. Any other pair that fails it is reported as not
            // similar.
            if (!shortBurst && !CandidateMatchPolicy.canVerify(
                    pHashDistance, dHashDistance, leftSignature, rightSignature, colorCorrelation,
                    left.sharpness, right.sharpness
                )
            ) return@withContext null
            // When true, verifyGeometry may fall back to the unwarped centre SSIM if there are too
            // few ORB matches.
            val sameContentVersion = lowTextureSubjectsAreInformative &&
                subjectDistance <= 16 && colorCorrelation >= 0.86
            // Each acquire is paired with exactly one release in a finally block. Left is acquired
            // outside the inner try, so it is released even when acquiring right throws.
            val prepared = verificationCache.acquire(left.mediaUri) { prepareImage(left.mediaUri, left.width, left.height) }
            val geometry = try {
                val rightPrepared = verificationCache.acquire(right.mediaUri) { prepareImage(right.mediaUri, right.width, right.height) }
                try {
                    // The cheap unwarped centre comparison runs first. ORB is extracted only on
                    // CONTINUE, so cached images may still have no descriptors.
                    val centerScore = unwarpedCenterSsim(prepared.image, rightPrepared.image)
                    val exteriorHasContent = !LowInfoPolicy.isBlankTile(centerScore.stddev)
                    when (CheapVerifyPolicy.decideUnwarped(centerScore.ssim, exteriorHasContent)) {
                        CheapVerifyPolicy.Decision.REJECT -> Geometry(0, 0.0, 0.0, 0.0, centerScore.ssim, centerScore.stddev)
                        CheapVerifyPolicy.Decision.ACCEPT -> Geometry(
                            30, 1.0, 1.0,
                            centerScore.ssim, centerScore.ssim, centerScore.stddev
                        )
                        CheapVerifyPolicy.Decision.CONTINUE -> {
                            ensureOrb(prepared)
                            ensureOrb(rightPrepared)
                            verifyGeometry(prepared, rightPrepared, sameContentVersion)
                        }
                    }
                } finally {
                    verificationCache.release(right.mediaUri)
                }
            } finally {
                verificationCache.release(left.mediaUri)
            }
            // Checks for cancellation after the expensive decode and matching, before logging and
            // scoring.
            currentCoroutineContext().ensureActive()
            val exteriorHasContent = !LowInfoPolicy.isBlankTile(geometry.centerStddev)
            val normalAccept = GeometryAcceptPolicy.accept(
                geometry.matches, geometry.inlierRatio, geometry.overlap,
                geometry.ssim, geometry.centerSsim, exteriorHasContent
            )
            // The low-texture rule is evaluated only when the normal rule has rejected.
            val lowTextureAccept = !normalAccept && GeometryAcceptPolicy.acceptLowTexture(
                subjectDistance, colorCorrelation, geometry.centerSsim, exteriorHasContent
            )
            if (!normalAccept && !lowTextureAccept) {
                if (colorCorrelation >= 0.9) {
                    // The counter is incremented only when the earlier conditions hold, so the
                    // limit of 60 counts log lines, not rejects.
                    if (subjectDistance <= 16 &&
                        marginalRejectLogs.incrementAndGet() <= MARGINAL_LOG_LIMIT) {
                        AppLogger.log("Similarity", describe(left, right, pHashDistance, dHashDistance,
                            colorCorrelation, subjectDistance, leftSignature, rightSignature, geometry, "reject"))
                    }
                }
                return@withContext null
            }
            // Logs marginal accepts, meaning low-texture accepts or centre SSIM below 0.82. The
            // short-circuit means the counter advances only for those.
            if ((lowTextureAccept || geometry.centerSsim < 0.82) &&
                marginalAcceptLogs.incrementAndGet() <= MARGINAL_LOG_LIMIT) {
                AppLogger.log("Similarity", describe(left, right, pHashDistance, dHashDistance,
                    colorCorrelation, subjectDistance, leftSignature, rightSignature, geometry,
                    if (lowTextureAccept) "accept_low_texture" else "accept"))
            }
            // The weights sum to 1.0. For example, pHash distance 8, colour 0.9, inlier 0.8,
            // overlap 0.9 and SSIM 0.7 give 0.21875 + 0.135 + 0.16 + 0.135 + 0.175 = 0.82375.
            val score = (
                0.25 * (1.0 - pHashDistance / 64.0) + 0.15 * colorCorrelation +
                    0.20 * geometry.inlierRatio + 0.15 * geometry.overlap + 0.25 * geometry.ssim
                ).coerceAtMost(0.999)
            PairVerification(orderedPair.first, orderedPair.second, score, pHashDistance, colorCorrelation,
                geometry.matches, geometry.inlierRatio, geometry.overlap, geometry.ssim, false)
        }

    override fun buildGroups(
        features: List<SimilarityFeatureRow>,
        verified: List<PairVerification>,
        excludedPairs: Set<Pair<String, String>>
    ): List<SimilarityGroupResult> = StrictGroupBuilder.build(features, verified, excludedPairs)

    override fun clearVerificationCache() { verificationCache.clear() }

    /**
     * Locks on the image itself because cached instances can be shared by concurrent verifyPair
     * calls. Descriptors are computed at most once and then owned by the PreparedImage, which
     * frees them in close().
     */
    private fun ensureOrb(prepared: PreparedImage) = synchronized(prepared) {
        if (prepared.descriptors != null && prepared.keys != null) return@synchronized
        val points = MatOfKeyPoint()
        val descriptors = Mat()
        val detector = ORB.create(ORB_FEATURES)
        val start = System.nanoTime()
        try {
            detector.detectAndCompute(
                prepared.image.gray, prepared.image.contentMask, points, descriptors
            )
            // Keys are set before descriptors. The early return above needs both, so a failed run
            // leaves the image to be retried.
            prepared.keys = points.toArray()
            prepared.descriptors = descriptors
        } catch (error: Throwable) {
            // On failure the fresh descriptor Mat is freed here, because nothing owns it yet.
            descriptors.release(); throw error
        } finally {
            orbNanos.addAndGet(System.nanoTime() - start)
            points.release()
            detector.clear()
        }
    }

    /**
     * Decode time includes failed attempts. If no bitmap is produced, an IOException propagates
     * out of acquire.
     */
    private fun prepareImage(uri: String, width: Int, height: Int): PreparedImage {
        val start = System.nanoTime()
        decodeAttempts.incrementAndGet()
        val source = try {
            loadVerifyBitmap(Uri.parse(uri), width, height) ?: throw java.io.IOException(
                "Unable to decode verification image"
            )
        } finally {
            decodeNanos.addAndGet(System.nanoTime() - start)
        }
        val normalized = try {
            normalizeForGeometry(bitmapToGray(source))
        } finally { source.recycle() }
        return PreparedImage(normalized)
    }

    /**
     * A thumbnail is used only when its aspect ratio is within 2% of the stored size. For example,
     * a 4000x3000 target allows about 0.027, so a 480x480 square thumbnail (1.0 against 1.333)
     * triggers a full decode. With unknown dimensions, a full decode is always tried. The
     * thumbnail is the last fallback.
     */
    private fun loadVerifyBitmap(uri: Uri, targetWidth: Int, targetHeight: Int): Bitmap? {
        val thumbnail = loadFastThumbnail(uri, VERIFY_MAX_SIDE, "verify")
        if (thumbnail != null && targetWidth > 0 && targetHeight > 0) {
            val targetAspect = targetWidth.toDouble() / targetHeight
            val thumbnailAspect = thumbnail.width.toDouble() / thumbnail.height.coerceAtLeast(1)
            if (abs(thumbnailAspect - targetAspect) <= targetAspect * THUMBNAIL_ASPECT_TOLERANCE) {
                return thumbnail
            }
        }
        val original = decodeNormalized(uri, VERIFY_MAX_SIDE, "verify")
        if (original != null) {
            if (thumbnail != null && thumbnail != original) thumbnail.recycle()
            return original
        }
        return thumbnail
    }

    private fun verifyGeometry(
        leftSource: PreparedImage,
        rightSource: PreparedImage,
        allowUnwarpedCenter: Boolean
    ): Geometry {
        val left = leftSource.image
        val right = rightSource.image
        // Missing or empty descriptors yield an all-zero geometry.
        val leftDescriptors = leftSource.descriptors ?: return zeroGeometry
        val rightDescriptors = rightSource.descriptors ?: return zeroGeometry
        if (leftDescriptors.empty() || rightDescriptors.empty()) return zeroGeometry
        val temporaries = ArrayList<Mat>()
        val knnMatches = ArrayList<MatOfDMatch>()
        val matcher = BFMatcher.create(Core.NORM_HAMMING)
        try {
            matcher.knnMatch(leftDescriptors, rightDescriptors, knnMatches, 2)
            // Ratio test: keep a match only when it is clearly closer than the runner-up.
            val accepted = knnMatches.mapNotNull { pair ->
                val candidates = pair.toArray()
                // Ratio 0.75. Queries with fewer than two neighbours are dropped.
                candidates.takeIf { it.size >= 2 && it[0].distance < it[1].distance * 0.75f }?.first()
            }
            // With fewer than 30 good matches no homography is fitted. A centre score is supplied
            // only when the caller allows the unwarped fallback.
            if (accepted.size < 30) {
                if (!allowUnwarpedCenter) return Geometry(accepted.size, 0.0, 0.0, 0.0, 0.0)
                val centerScore = unwarpedCenterSsim(left, right)
                return Geometry(accepted.size, 0.0, 0.0, 0.0, centerScore.ssim, centerScore.stddev)
            }
            val leftKeys = leftSource.keys ?: return Geometry(accepted.size, 0.0, 0.0, 0.0, 0.0)
            val rightKeys = rightSource.keys ?: return Geometry(accepted.size, 0.0, 0.0, 0.0, 0.0)
            // Source points come from the right image and destinations from the left, so the
            // homography maps right into the left frame, matching the warps below that draw right
            // onto left's size.
            val sourcePoints = MatOfPoint2f(* accepted.map { rightKeys[it.trainIdx].pt }.toTypedArray())
            val destinationPoints = MatOfPoint2f(* accepted.map { leftKeys[it.queryIdx].pt }.toTypedArray())
            val mask = Mat()
            temporaries += listOf(sourcePoints, destinationPoints, mask)
            // RANSAC with a 3 px reprojection threshold on the 480 px geometry canvas. The mask
            // marks the inliers.
            val homography = Calib3d.findHomography(sourcePoints, destinationPoints, Calib3d.RANSAC, 3.0, mask)
            temporaries += homography
            if (homography.empty()) return Geometry(accepted.size, 0.0, 0.0, 0.0, 0.0)
            val inlierRatio = (if (mask.empty()) 0 else Core.countNonZero(mask)).toDouble() / accepted.size
            // For example, 24 inliers out of 40 matches give 0.6, and processing stops.
            if (inlierRatio < 0.65) return Geometry(accepted.size, inlierRatio, 0.0, 0.0, 0.0)
            val warped = Mat()
            val warpedMask = Mat()
            val overlap = Mat()
            temporaries += listOf(warped, warpedMask, overlap)
            Imgproc.warpPerspective(right.gray, warped, homography, left.gray.size())
            // Nearest-neighbour keeps the warped mask strictly 0 or 255.
            Imgproc.warpPerspective(right.contentMask, warpedMask, homography, left.gray.size(), Imgproc.INTER_NEAREST)
            Core.bitwise_and(warpedMask, left.contentMask, overlap)
            val leftContent = maxOf(1, Core.countNonZero(left.contentMask))
            val rightContent = maxOf(1, Core.countNonZero(warpedMask))
            val overlapCount = Core.countNonZero(overlap).toDouble()
            // Taking the smaller ratio means both images must be mostly covered. For example, left
            // content 100000, warped 90000 and overlap 72000 give min(0.72, 0.8) = 0.72.
            val overlapRatio = minOf(overlapCount / leftContent, overlapCount / rightContent)
            if (overlapRatio < 0.70) return Geometry(accepted.size, inlierRatio, overlapRatio, 0.0, 0.0)
            val ssim = maskedSsim(left.gray, warped, overlap)
            val centerScore = centerMaskedSsim(left.gray, warped, overlap, left.content)
            return Geometry(accepted.size, inlierRatio, overlapRatio.coerceAtMost(1.0), ssim, centerScore.ssim, centerScore.stddev)
        } finally {
            matcher.clear()
            knnMatches.forEach { it.release() }
            temporaries.forEach { it.release() }
        }
    }

    /**
     * Letterboxes into a GEOMETRY_SIDE square while keeping the aspect ratio. For example,
     * 1000x500 scales by 0.48 to 480x240 with offsetY 120. The mask is 255 over the image and 0
     * over the padding, so ORB and SSIM ignore the padding. Releases the source Mat it is given.
     */
    private fun normalizeForGeometry(source: Mat): NormalizedImage {
        val scale = min(
            GEOMETRY_SIDE.toDouble() / source.cols().coerceAtLeast(1),
            GEOMETRY_SIDE.toDouble() / source.rows().coerceAtLeast(1)
        )
        val resizedWidth = max(1, (source.cols() * scale).toInt())
        val resizedHeight = max(1, (source.rows() * scale).toInt())
        val resized = Mat()
        Imgproc.resize(source, resized, Size(resizedWidth.toDouble(), resizedHeight.toDouble()), 0.0, 0.0, Imgproc.INTER_AREA)
        source.release()
        val offsetX = (GEOMETRY_SIDE - resizedWidth) / 2
        val offsetY = (GEOMETRY_SIDE - resizedHeight) / 2
        val gray = Mat.zeros(GEOMETRY_SIDE, GEOMETRY_SIDE, CvType.CV_8UC1)
        val mask = Mat.zeros(GEOMETRY_SIDE, GEOMETRY_SIDE, CvType.CV_8UC1)
        val roi = Rect(offsetX, offsetY, resizedWidth, resizedHeight)
        val grayTarget = gray.submat(roi)
        val maskTarget = mask.submat(roi)
        resized.copyTo(grayTarget)
        maskTarget.setTo(Scalar(255.0))
        // The submats are views onto gray and mask. Releasing them frees only their headers.
        release(resized, grayTarget, maskTarget)
        return NormalizedImage(gray, mask, roi)
    }

    /**
     * A single SSIM window over all masked pixels, not a sliding window. It uses sample variance
     * (n-1) and returns 0 when the mask selects nothing.
     */
    private fun maskedSsim(a: Mat, b: Mat, mask: Mat): Double {
        val first = ByteArray(a.total().toInt())
        val second = ByteArray(b.total().toInt())
        val valid = ByteArray(mask.total().toInt())
        a.get(0, 0, first); b.get(0, 0, second); mask.get(0, 0, valid)
        var count = 0
        var sumA = 0.0
        var sumB = 0.0
        // "and 0xff" reads the bytes as unsigned 0..255.
        for (i in first.indices) if ((valid[i].toInt() and 0xff) > 0) {
            count++; sumA += first[i].toInt() and 0xff; sumB += second[i].toInt() and 0xff
        }
        if (count == 0) return 0.0
        val meanA = sumA / count
        val meanB = sumB / count
        var varianceA = 0.0; var varianceB = 0.0; var covariance = 0.0
        for (i in first.indices) if ((valid[i].toInt() and 0xff) > 0) {
            val differenceA = (first[i].toInt() and 0xff) - meanA
            val differenceB = (second[i].toInt() and 0xff) - meanB
            varianceA += differenceA * differenceA
            varianceB += differenceB * differenceB
            covariance += differenceA * differenceB
        }
        varianceA /= max(1, count - 1); varianceB /= max(1, count - 1)
        covariance /= max(1, count - 1)
        // Standard SSIM stabilisers for 8-bit data: (0.01 * 255)^2 and (0.03 * 255)^2.
        val constantA = 6.5025; val constantB = 58.5225
        return ((2 * meanA * meanB + constantA) * (2 * covariance + constantB)) /
            ((meanA * meanA + meanB * meanB + constantA) * (varianceA + varianceB + constantB))
    }

    private data class TileScore(val ssim: Double, val stddev: Double)

    /**
     * Compares both letterboxed canvases in place, limited to pixels where both have content.
     */
    private fun unwarpedCenterSsim(left: NormalizedImage, right: NormalizedImage): TileScore {
        val overlap = Mat()
        try {
            Core.bitwise_and(left.contentMask, right.contentMask, overlap)
            return centerMaskedSsim(left.gray, right.gray, overlap, left.content)
        } finally { overlap.release() }
    }

    /**
     * detailLevel is the smaller of the two standard deviations, so the tile counts as flat if
     * either side is flat.
     */
    private fun centerMaskedSsim(a: Mat, b: Mat, mask: Mat, content: Rect): TileScore {
        val roi = compareRect(content, a.cols(), a.rows())
        val leftTile = a.submat(roi); val rightTile = b.submat(roi); val maskTile = mask.submat(roi)
        return try {
            val ssim = maskedSsim(leftTile, rightTile, maskTile)
            val detailLevel = minOf(maskedStddev(leftTile, maskTile), maskedStddev(rightTile, maskTile))
            TileScore(ssim, detailLevel)
        } finally { release(leftTile, rightTile, maskTile) }
    }

    private fun maskedStddev(gray: Mat, mask: Mat): Double {
        val values = ByteArray(gray.total().toInt()); val valid = ByteArray(mask.total().toInt())
        gray.get(0, 0, values); mask.get(0, 0, valid)
        var count = 0; var sum = 0.0
        for (i in values.indices) if ((valid[i].toInt() and 0xff) > 0) { count++; sum += values[i].toInt() and 0xff }
        if (count == 0) return 0.0
        val mean = sum / count
        var variance = 0.0
        for (i in values.indices) if ((valid[i].toInt() and 0xff) > 0) {
            val delta = (values[i].toInt() and 0xff) - mean; variance += delta * delta
        }
        // Population deviation (divides by count), unlike the n-1 used in maskedSsim.
        return kotlin.math.sqrt(variance / count)
    }

    /**
     * Clamps the policy region inside the image, never smaller than 1x1.
     */
    private fun compareRect(content: Rect, cols: Int, rows: Int): Rect {
        val source = CompareRegionPolicy.compareRoi(content.x, content.y, content.width, content.height)
        val x = source.x.coerceIn(0, (cols - 1).coerceAtLeast(0))
        val y = source.y.coerceIn(0, (rows - 1).coerceAtLeast(0))
        return Rect(
            x, y,
            source.width.coerceAtMost(cols - x).coerceAtLeast(1),
            source.height.coerceAtMost(rows - y).coerceAtLeast(1)
        )
    }

    /**
     * The subject region is hashed separately from the whole frame.
     */
    private fun subjectSignature(gray: Mat): SubjectSignature {
        val source = CompareRegionPolicy.subjectHashRoi(gray.cols(), gray.rows())
        val x = source.x.coerceIn(0, (gray.cols() - 1).coerceAtLeast(0))
        val y = source.y.coerceIn(0, (gray.rows() - 1).coerceAtLeast(0))
        val width = source.width.coerceAtMost(gray.cols() - source.x).coerceAtLeast(1)
        val height = source.height.coerceAtMost(gray.rows() - source.y).coerceAtLeast(1)
        val region = gray.submat(Rect(x, y, width, height))
        return try {
            SubjectSignature(
                pHash = pHash(region),
                dHash = dHash(region),
                texture = stddev(region)
            )
        } finally {
            region.release()
        }
    }

    private fun stddev(gray: Mat): Double {
        val mean = MatOfDouble()
        val standardDeviation = MatOfDouble()
        Core.meanStdDev(gray, mean, standardDeviation)
        val value = standardDeviation.toArray().firstOrNull() ?: 0.0
        release(mean, standardDeviation)
        return value
    }

    private fun ordered(a: String, b: String) = if (a <= b) a to b else b to a

    /**
     * Unlike loadVerifyBitmap, this keeps the thumbnail as it is when the item's dimensions are
     * unknown. A mismatched aspect triggers a full decode, which is counted in croppedThumbnails.
     */
    private fun loadFeatureBitmap(item: MediaItem): Bitmap? {
        val thumbnail = loadFastThumbnail(item.uri, FEATURE_MAX_SIDE, "feature")
        if (thumbnail != null && item.width > 0 && item.height > 0) {
            val sourceAspect = item.width.toDouble() / item.height
            val thumbnailAspect = thumbnail.width.toDouble() / thumbnail.height.coerceAtLeast(1)
            if (abs(thumbnailAspect - sourceAspect) <= sourceAspect * THUMBNAIL_ASPECT_TOLERANCE) return thumbnail
            val original = decodeNormalized(item.uri, FEATURE_MAX_SIDE, "feature")
            if (original != null) {
                croppedThumbnails.incrementAndGet(); thumbnail.recycle(); return original
            }
            return thumbnail
        }
        return thumbnail
    }

    /**
     * Diagnostics counting must never stop a decode. From Q on the platform thumbnail is used;
     * earlier versions decode the file. Any error is recorded and turned into null.
     */
    private fun loadFastThumbnail(uri: Uri, maxSide: Int, purpose: String): Bitmap? = try {
        try {
            decodeFailures.attempt()
        } catch (ignored: Exception) {
        } catch (ignored: OutOfMemoryError) {
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            context.contentResolver.loadThumbnail(uri, android.util.Size(maxSide, maxSide), null)
        } else decodeNormalized(uri, maxSide, purpose)
    } catch (error: Throwable) {
        recordDecodeFailure(uri, "${purpose}_thumbnail", error)
        null
    }

    private fun decodeNormalized(uri: Uri, maxSide: Int, purpose: String = "feature"): Bitmap? {
        try {
            decodeFailures.attempt()
        } catch (ignored: Exception) {
        } catch (ignored: OutOfMemoryError) {
        }
        // From P on, a failure returns null and the legacy decoder is never tried.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            return try {
                // Downscales while decoding so the longest side is at most maxSide. For example,
                // 4000x3000 with maxSide 256 gives 256x192.
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
                    val maximum = maxOf(info.size.width, info.size.height)
                    if (maximum > maxSide) {
                        val ratio = maxSide.toDouble() / maximum
                        decoder.setTargetSize((info.size.width * ratio).toInt().coerceAtLeast(1), (info.size.height * ratio).toInt().coerceAtLeast(1))
                    }
                    // Software allocation, because hardware bitmaps cannot be read by getPixels or
                    // copied into a Mat.
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            } catch (error: Throwable) {
                recordDecodeFailure(uri, "${purpose}_original", error)
                null
            }
        }
        // Below P, a null result is recorded. An exception is recorded and then rethrown to the
        // caller.
        return try {
            decodeLegacyBitmap(uri, maxSide)
                .also { decoded -> if (decoded == null) recordDecodeFailure(uri, "${purpose}_original") }
        } catch (error: Throwable) {
            recordDecodeFailure(uri, "${purpose}_original", error)
            throw error
        }
    }

    @Suppress("DEPRECATION")
    private fun decodeLegacyBitmap(uri: Uri, maxSide: Int): Bitmap? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sampleSize = 1
        // Power-of-two sampling down to at most twice maxSide. For example, a 4000 px side with
        // maxSide 480 gives sample 8, a decode of about 500 px, then a scale to 480. Unreadable
        // bounds leave the sample at 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > maxSide * 2) sampleSize *= 2
        // Separate streams are opened because each pass consumes its stream.
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } ?: return null
        val orientation = resolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL
        // BitmapFactory ignores EXIF orientation, so it is applied here.
        val oriented = applyExifOrientation(decoded, orientation)
        val maximum = maxOf(oriented.width, oriented.height)
        if (maximum <= maxSide) return oriented
        val ratio = maxSide.toDouble() / maximum
        return Bitmap.createScaledBitmap(
            oriented,
            (oriented.width * ratio).toInt().coerceAtLeast(1),
            (oriented.height * ratio).toInt().coerceAtLeast(1),
            true
        ).also { scaled -> if (scaled != oriented) oriented.recycle() }
    }

    /**
     * Maps each EXIF orientation to a matrix. Normal and unknown values return the input
     * unchanged. The input is recycled only when a new bitmap was produced.
     */
    private fun applyExifOrientation(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> { matrix.setRotate(180f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            .also { if (it != bitmap) bitmap.recycle() }
    }

    private fun bitmapToGray(bitmap: Bitmap): Mat {
        val rgba = Mat(); Utils.bitmapToMat(bitmap, rgba)
        return Mat().also { Imgproc.cvtColor(rgba, it, Imgproc.COLOR_RGBA2GRAY) }.also { rgba.release() }
    }

    /**
     * 32x32 DCT. The 63 low-frequency coefficients (the top-left 8x8 block minus DC) are compared
     * with their median, which is low[31], the middle of 63. Only bits 0..62 can be set.
     */
    private fun pHash(gray: Mat): Long {
        val resized = Mat(); Imgproc.resize(gray, resized, Size(32.0, 32.0))
        resized.convertTo(resized, CvType.CV_32F); Core.dct(resized, resized)
        val coefficients = FloatArray(1024); resized.get(0, 0, coefficients)
        // Low-frequency 8x8 block without the DC term, thresholded at its median.
        val low = FloatArray(63); var index = 0
        for (row in 0 until 8) for (column in 0 until 8) {
            if (row == 0 && column == 0) continue
            low[index++] = coefficients[row * 32 + column]
        }
        low.sort(); val median = low[31]
        var hash = 0L; index = 0
        for (row in 0 until 8) for (column in 0 until 8) {
            if (row == 0 && column == 0) continue
            if (coefficients[row * 32 + column] > median) hash = hash or (1L shl index)
            index++
        }
        resized.release(); return hash
    }

    /**
     * A 9x8 resize gives 64 horizontal neighbour comparisons. A bit is set when the left pixel is
     * brighter.
     */
    private fun dHash(gray: Mat): Long {
        val resized = Mat(); Imgproc.resize(gray, resized, Size(9.0, 8.0))
        val values = ByteArray(72); resized.get(0, 0, values); var hash = 0L
        for (row in 0 until 8) for (column in 0 until 8) {
            val index = row * 9 + column
            if ((values[index].toInt() and 0xff) > (values[index + 1].toInt() and 0xff)) {
                hash = hash or (1L shl (row * 8 + column))
            }
        }
        resized.release(); return hash
    }

    /**
     * Sharpness is the squared standard deviation of the Laplacian. CV_64F keeps negative
     * responses from being clipped.
     */
    private fun laplacianVariance(gray: Mat): Double {
        val laplacian = Mat(); Imgproc.Laplacian(gray, laplacian, CvType.CV_64F)
        val mean = MatOfDouble(); val standardDeviation = MatOfDouble()
        Core.meanStdDev(laplacian, mean, standardDeviation)
        val value = standardDeviation.toArray().firstOrNull()?.let { it * it } ?: 0.0
        release(laplacian, mean, standardDeviation); return value
    }

    /**
     * 64 bins normalised to fractions of the pixel count. maxOf(1) guards an empty bitmap.
     */
    private fun hsvHistogram(bitmap: Bitmap): DoubleArray {
        val histogram = DoubleArray(64); val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        pixels.forEach { color -> histogram[SimilarityPixelMath.hsvBin(color)]++ }
        return histogram.map { it / maxOf(1, pixels.size).toDouble() }.toDoubleArray()
    }

    private fun release(vararg values: Mat) = values.forEach { it.release() }

    private data class NormalizedImage(val gray: Mat, val contentMask: Mat, val content: Rect)
    /**
     * Owns its Mats. keys and descriptors are filled lazily under the instance lock.
     */
    private data class PreparedImage(
        val image: NormalizedImage,
        var keys: Array<KeyPoint>? = null,
        var descriptors: Mat? = null
    ) { fun close() { image.gray.release(); image.contentMask.release(); descriptors?.release() } }
    private data class Geometry(
        val matches: Int,
        val inlierRatio: Double,
        val overlap: Double,
        val ssim: Double,
        val centerSsim: Double,
        val centerStddev: Double = 0.0
    )

    private fun describe(
        left: SimilarityFeatureEntity,
        right: SimilarityFeatureEntity,
        pHashDistance: Int,
        dHashDistance: Int,
        colorCorrelation: Double,
        subjectDistance: Int,
        leftSignature: SubjectSignature?,
        rightSignature: SubjectSignature?,
        geometry: Geometry,
        decision: String
    ) = buildString {
        /**
         * Only the last URI path segment is logged.
         */
        append("pair_decision verdict=").append(decision)
        append(" left=").append(left.mediaUri.substringAfterLast('/'))
        append(" right=").append(right.mediaUri.substringAfterLast('/'))
        append(" pHash=").append(pHashDistance)
        append(" dHash=").append(dHashDistance)
        append(" color=").append(String.format("%.3f", colorCorrelation))
        append(" subjectPHash=").append(subjectDistance)
        append(" subjectTexture=")
        append(String.format("%.1f/%.1f", leftSignature?.texture ?: -1.0, rightSignature?.texture ?: -1.0))
        append(" size=").append(left.width).append('x').append(left.height)
        append('/').append(right.width).append('x').append(right.height)
        append(" tall=").append(CompareRegionPolicy.isTallContent(left.width, left.height))
        append(" orb=").append(geometry.matches)
        append(" inlier=").append(String.format("%.3f", geometry.inlierRatio))
        append(" overlap=").append(String.format("%.3f", geometry.overlap))
        append(" ssim=").append(String.format("%.3f", geometry.ssim))
        append(" centerSsim=").append(String.format("%.3f", geometry.centerSsim))
        append(" centerStddev=").append(String.format("%.1f", geometry.centerStddev))
    }

    companion object {
        private const val FEATURE_MAX_SIDE = 256
        private const val VERIFY_MAX_SIDE = 480
        private const val GEOMETRY_SIDE = 480
        private const val ORB_FEATURES = 500
        /**
         * Relative tolerance: 2% of the expected aspect ratio.
         */
        private const val THUMBNAIL_ASPECT_TOLERANCE = 0.02
        private const val MAX_VERIFICATION_CACHE_ITEMS = 24
        private const val MARGINAL_LOG_LIMIT = 60
        private val zeroGeometry = Geometry(0, 0.0, 0.0, 0.0, 0.0)
        @Volatile private var initialized = false
        /**
         * Double-checked with a volatile flag, so initLocal runs once per process.
         */
        fun ensureOpenCv() {
            if (initialized) return
            synchronized(Companion) { if (!initialized) { OpenCVLoader.initLocal(); initialized = true } }
        }
    }
}
