/*
 * Loads image or video thumbnails from a content URI on the IO dispatcher, caches them in
 * ThumbnailMemory and fades them in over a pulsing placeholder. MediaThumbnail uses the system
 * thumbnail for small targets on Android Q and later, and otherwise calls decodeSampledBitmap,
 * falling back to decodeVideoFrame. ContainedMediaThumbnail first shows a 512 px preview, then
 * swaps in the full-size decode, reports the aspect ratio and readiness, and can draw a blurred
 * backdrop. Decoding reads the bounds, decodes a sampled bitmap, applies the EXIF orientation,
 * then calls constrainBitmapForRendering to cap edge, pixel and byte size. The cache key formats
 * are shared with the isXCached helpers and must stay in step with them.
 */
package com.jalnetra.photo.ui.components

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Size
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.exifinterface.media.ExifInterface
import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.diagnostics.MemoryDiagnostics
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.raised
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Default target for MediaThumbnail, also used by constrainBitmapForRendering when it is given a
 * non-positive target.
 */
private const val FALLBACK_TARGET_PX = 1080
/**
 * Edge size of the quick preview in ContainedMediaThumbnail; it also appears in that preview's
 * cache key.
 */
private const val CONTAINED_PREVIEW_PX = 512
/**
 * 8 Mi pixels at 4 bytes each (ARGB_8888) is 32 MiB, so this budget and the byte budget agree for
 * that config.
 */
private const val MAX_RENDER_BITMAP_PIXELS = 8L * 1024L * 1024L
private const val MAX_RENDER_BITMAP_BYTES = 32L * 1024L * 1024L

/**
 * Key format must match the cacheKey built in MediaThumbnail, or this check will never find an
 * entry.
 */
internal fun isMediaThumbnailCached(uri: Uri, targetPx: Int): Boolean =
    ThumbnailMemory.cache["$uri#$targetPx"] != null

/**
 * True if either the exact-size entry or the 512 px preview exists, since ContainedMediaThumbnail
 * can show either one at once.
 */
internal fun isContainedMediaCached(uri: Uri, targetPx: Int): Boolean =
    ThumbnailMemory.cache["$uri#fit#$targetPx"] != null ||
        ThumbnailMemory.cache["$uri#fit#$CONTAINED_PREVIEW_PX"] != null

/** Shows [uri] decoded at [targetPx], cached in [ThumbnailMemory] under the URI and size. */
@Composable
fun MediaThumbnail(
    uri: Uri,
    modifier: Modifier = Modifier,
    targetPx: Int = FALLBACK_TARGET_PX,
    scale: ContentScale = ContentScale.Crop,
    background: Color = raised,
    pulseColor: Color? = null,
    animated: Boolean = true,
) {
    val context = LocalContext.current
    val accent = LocalAppAccent.current
    val cacheKey = "$uri#$targetPx"
    // Keyed on uri and targetPx, so a new URI or size resets the state to whatever the cache
    // holds, or null.
    val bitmap = remember(uri, targetPx) {
        mutableStateOf<ImageBitmap?>(ThumbnailMemory.cache[cacheKey])
    }

    // Restarting on a key change cancels the previous load, so a stale decode cannot overwrite the
    // new image.
    LaunchedEffect(uri, targetPx) {
        val cachedBitmap = ThumbnailMemory.cache[cacheKey]
        if (cachedBitmap != null) {
            bitmap.value = cachedBitmap
            return@LaunchedEffect
        }
        // Clearing the state shows the pulse placeholder and makes the fade start again from 0.
        bitmap.value = null
        val loaded = withContext(Dispatchers.IO) {
            // Any decode exception becomes null here, which leaves the placeholder in place rather
            // than crashing the composition.
            runCatching {
                // Small targets on Android Q+ use the system thumbnail; everything else is
                // decoded directly from the source.
                val canUseSystem = targetPx <= 512 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                val thumbnail = if (canUseSystem) MemoryDiagnostics.decode {
                    context.contentResolver.loadThumbnail(uri, Size(targetPx, targetPx), null)
                }
                else decodeSampledBitmap(context.contentResolver, uri, targetPx)
                // When no image could be decoded, fall back to a video frame at the same size.
                (thumbnail ?: decodeVideoFrame(context, uri, targetPx))?.asImageBitmap()?.also {
                    // Only successful decodes are cached, so a failed URI is retried the next time
                    // it is composed.
                    ThumbnailMemory.cache.put(cacheKey, it)
                }
            }.getOrNull()
        }
        // On failure the previous value, null, is kept, so the placeholder keeps pulsing.
        if (loaded != null) bitmap.value = loaded
    }

    // With animated false the duration is 0, so the image appears at full alpha in the next frame.
    val imageAlpha by animateFloatAsState(
        targetValue = if (bitmap.value == null) 0f else 1f,
        animationSpec = tween(durationMillis = if (animated) 240 else 0),
        label = "mediaThumbnailFade",
    )
    Box(modifier.background(background)) {
        // The pulse exists only while loading and only when animation is enabled; its transition
        // leaves composition once a bitmap arrives.
        if (bitmap.value == null && animated) {
            val loadingPulse = rememberInfiniteTransition(label = "mediaLoadingPulse")
            val pulseAlpha by loadingPulse.animateFloat(
                initialValue = 0.10f,
                targetValue = 0.28f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 850, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "mediaLoadingAlpha",
            )
            // An explicit pulseColor overrides the theme accent; only the alpha is animated.
            Box(Modifier.fillMaxSize().background((pulseColor ?: accent).copy(alpha = pulseAlpha)))
        }
        bitmap.value?.let { loaded ->
            Image(
                bitmap = loaded,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer { alpha = imageAlpha },
                contentScale = scale,
            )
        }
    }
}

/**
 * Shows a URI fitted inside its box, first at 512 px and then at targetPx; both are cached under
 * "#fit#" keys. When a mediaKey is given, each decoded size is logged through AppLogger. The two
 * callbacks fire for every new bitmap, so they can run twice: once for the preview and once for
 * the full decode.
 */
@Composable
fun ContainedMediaThumbnail(
    uri: Uri,
    modifier: Modifier = Modifier,
    targetPx: Int = 2160,
    background: Color = raised,
    emphasized: Boolean = false,
    backdrop: Boolean = true,
    mediaKey: String? = null,
    onAspectRatioReady: ((Float) -> Unit)? = null,
    onImageReady: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val accent = LocalAppAccent.current
    val cacheKey = "$uri#fit#$targetPx"
    val previewKey = "$uri#fit#$CONTAINED_PREVIEW_PX"
    val bitmap = remember(uri, targetPx) {
        // Starts with the exact entry if present, otherwise the preview, so a cached preview
        // appears without waiting.
        mutableStateOf<ImageBitmap?>(ThumbnailMemory.cache[cacheKey] ?: ThumbnailMemory.cache[previewKey])
    }

    // mediaKey is a key so that a changed key is logged again even when the URI and size are
    // unchanged.
    LaunchedEffect(uri, targetPx, mediaKey) {
        val cachedBitmap = ThumbnailMemory.cache[cacheKey]
        if (cachedBitmap != null) {
            // Cache hits are logged too, so the log reflects what is shown and not just what was
            // decoded.
            recordDecodedMedia(mediaKey, targetPx, cachedBitmap)
            bitmap.value = cachedBitmap
            return@LaunchedEffect
        }
        // Keep the low-resolution preview visible while the exact decode arrives.
        if (bitmap.value != null && targetPx > CONTAINED_PREVIEW_PX) {
            // A preview taken from the cache is logged at the preview size before the full decode
            // replaces it.
            recordDecodedMedia(mediaKey, CONTAINED_PREVIEW_PX, bitmap.value!!)
        }
        // When targetPx is 512 or less, the preview step is skipped and the exact decode below is
        // the only one.
        if (bitmap.value == null && targetPx > CONTAINED_PREVIEW_PX) {
            val lowResolution = withContext(Dispatchers.IO) {
                runCatching {
                    // Unlike MediaThumbnail, this path never uses the system thumbnail, so both
                    // steps decode from the source.
                    val preview = decodeSampledBitmap(context.contentResolver, uri, CONTAINED_PREVIEW_PX)
                        ?: decodeVideoFrame(context, uri, CONTAINED_PREVIEW_PX)
                    if (preview != null) {
                        recordDecodedMedia(mediaKey, CONTAINED_PREVIEW_PX, preview)
                        preview.asImageBitmap().also {
                            ThumbnailMemory.cache.put(previewKey, it)
                        }
                    } else {
                        null
                    }
                }.getOrNull()
            }
            if (lowResolution != null) bitmap.value = lowResolution
        }
        // Runs even after a preview was shown; if this decode fails, the preview stays on screen.
        val loaded = withContext(Dispatchers.IO) {
            runCatching {
                (decodeSampledBitmap(context.contentResolver, uri, targetPx)
                    ?: decodeVideoFrame(context, uri, targetPx))?.also {
                    recordDecodedMedia(mediaKey, targetPx, it)
                }?.asImageBitmap()?.also {
                    ThumbnailMemory.cache.put(cacheKey, it)
                }
            }.getOrNull()
        }
        if (loaded != null) bitmap.value = loaded
    }

    val imageAlpha by animateFloatAsState(
        targetValue = if (bitmap.value == null) 0f else 1f,
        animationSpec = tween(180),
        label = "containedMediaFade",
    )
    val image = bitmap.value
    // Keyed on the image instance, so the callbacks run once per new bitmap. A 4000x3000 image
    // reports 1.333.
    LaunchedEffect(image) {
        val ready = bitmap.value
        if (ready != null) {
            // coerceAtLeast(1) prevents a division by zero for an empty bitmap.
            onAspectRatioReady?.invoke(ready.width.toFloat() / ready.height.coerceAtLeast(1))
            onImageReady?.invoke()
        }
    }

    Box(modifier.background(background)) {
        // A transparent background turns off the pulse, so the area stays empty while loading.
        if (image == null && background != Color.Transparent) {
            val loadingPulse = rememberInfiniteTransition(label = "containedLoadingPulse")
            val pulseAlpha by loadingPulse.animateFloat(
                initialValue = 0.10f,
                targetValue = 0.22f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 850, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "containedLoadingAlpha",
            )
            Box(Modifier.fillMaxSize().background(accent.copy(alpha = pulseAlpha)))
        }
        image?.let { loaded ->
            val aspect = loaded.width.toFloat() / loaded.height.coerceAtLeast(1)
            // Example: 1080x2400 gives 0.45, below 0.48, and 3000x1000 gives 3.0, above 2.1; both
            // count as not filling the box.
            val doesNotFill = aspect < 0.48f || aspect > 2.1f
            // Emphasized or unusually wide/narrow images get a blurred, enlarged backdrop behind the fitted image.
            if (backdrop && (emphasized || doesNotFill)) {
                Image(
                    bitmap = loaded,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // The backdrop is dimmer for odd aspect ratios (0.58) than for
                            // emphasized images (0.92), and is scaled 10% past the box.
                            alpha = imageAlpha * if (emphasized) 0.92f else 0.58f
                            scaleX = 1.10f
                            scaleY = 1.10f
                        }
                        .blur(if (emphasized) 18.dp else 28.dp),
                    contentScale = ContentScale.Crop,
                )
                // A dark scrim over the blurred copy, stronger for the non-emphasized case.
                Box(
                    Modifier.fillMaxSize().background(
                        Color.Black.copy(alpha = if (emphasized) 0.08f else 0.16f),
                    ),
                )
            }
            // The fitted image is drawn last so it sits above the backdrop and scrim.
            Image(
                bitmap = loaded,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer { alpha = imageAlpha },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/** Decodes the first frame of a video, scaled to at most [targetPx] on the long edge. */
private fun decodeVideoFrame(context: Context, uri: Uri, targetPx: Int): Bitmap? = MemoryDiagnostics.decode {
    // Any failure, including setDataSource on a non-video URI, yields null.
    runCatching {
        MediaMetadataRetriever().run {
            try {
                setDataSource(context, uri)
                // getScaledFrameAtTime is given this value as both the width and height bound, so
                // it is kept at 1 or more.
                val longEdge = targetPx.coerceAtLeast(1)
                val frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    getScaledFrameAtTime(
                        0,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        longEdge,
                        longEdge,
                    )
                } else {
                    // Before O_MR1 the frame comes back at full size and is reduced by the check
                    // below.
                    getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } ?: return@runCatching null
                // Example: a 1920x1080 frame with target 512 gives ratio 0.2667 and a 512x288
                // bitmap.
                val largest = max(frame.width, frame.height)
                if (largest > targetPx && targetPx > 0) {
                    val ratio = targetPx.toFloat() / largest
                    Bitmap.createScaledBitmap(
                        frame,
                        (frame.width * ratio).toInt().coerceAtLeast(1),
                        (frame.height * ratio).toInt().coerceAtLeast(1),
                        true,
                    ).also { scaled -> if (scaled !== frame) frame.recycle() }
                } else {
                    frame
                }
            } finally {
                // In the finally block, so the retriever is released on success, on a null frame
                // and on exceptions.
                release()
            }
        }
    }.getOrNull()
}

/**
 * Decodes an image URI in two passes: a bounds-only pass, then a sampled decode using the plan's
 * inSampleSize. It then applies the EXIF orientation and the render limits. The URI is opened
 * three times (bounds, pixels, EXIF), so the source must support being opened again.
 */
internal fun decodeSampledBitmap(resolver: ContentResolver, uri: Uri, targetPx: Int): Bitmap? = MemoryDiagnostics.decode {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    val sourceWidth = options.outWidth
    val sourceHeight = options.outHeight
    // Non-image content leaves the bounds unset, so this returns null and callers try a video
    // frame instead.
    if (sourceWidth <= 0 || sourceHeight <= 0) return@decode null
    val plan = calculateBitmapDecodePlan(sourceWidth, sourceHeight, targetPx)
    val decodeOptions = BitmapFactory.Options().apply {
        inSampleSize = plan.inSampleSize
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    val decoded = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, decodeOptions)
    } ?: return@decode null
    // Apply the EXIF orientation to the decoded bitmap.
    val orientation = runCatching {
        resolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    val matrix = Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
        // Transpose is a 90° rotation followed by a horizontal mirror; transverse below uses -90°
        // with the same mirror.
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            matrix.setRotate(90f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            matrix.setRotate(-90f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
    }
    // With an identity matrix, no copy is made; if the transform fails, the unrotated bitmap is
    // kept.
    val oriented = if (matrix.isIdentity) decoded else runCatching {
        Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also { transformed ->
            if (transformed !== decoded) decoded.recycle()
        }
    }.getOrDefault(decoded)
    // Uses the plan's target rather than the raw argument, so the render limit matches the decode
    // plan.
    constrainBitmapForRendering(oriented, plan.targetPx)
}

/** Scales the bitmap down to the target edge and to the pixel and byte budgets for rendering. */
private fun constrainBitmapForRendering(bitmap: Bitmap, requestedTargetPx: Int): Bitmap? {
    // Zero or negative targets fall back to 1080 px.
    val target = requestedTargetPx.takeIf { it > 0 } ?: FALLBACK_TARGET_PX
    val width = bitmap.width.coerceAtLeast(1)
    val height = bitmap.height.coerceAtLeast(1)
    val pixels = width.toLong() * height.toLong()
    // If allocationByteCount is unavailable, 4 bytes per pixel is assumed.
    val byteCount = runCatching { bitmap.allocationByteCount.toLong() }
        .getOrElse { 4L * pixels }
    // Example: 6000x4000 with target 2160 gives 0.36 from the edge, about 0.59 from the pixel
    // budget and 0.59 from the byte budget (96 MB), so 0.36 wins and the result is 2160x1440.
    val scale = minOf(
        1.0,
        target.toDouble() / maxOf(width, height),
        sqrt(MAX_RENDER_BITMAP_PIXELS.toDouble() / pixels),
        sqrt(MAX_RENDER_BITMAP_BYTES.toDouble() / byteCount.coerceAtLeast(1L)),
    )
    // Returns the same instance when it already fits, so nothing is recycled.
    if (scale >= 1.0) return bitmap
    val scaledWidth = (width * scale).toInt().coerceAtLeast(1)
    val scaledHeight = (height * scale).toInt().coerceAtLeast(1)
    return runCatching {
        Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true).also {
            if (it !== bitmap) bitmap.recycle()
        }
    }.getOrElse {
        if (!bitmap.isRecycled) bitmap.recycle()
        null
    }
}

/**
 * Logs nothing when mediaKey is null; this overload takes a platform Bitmap.
 */
private fun recordDecodedMedia(mediaKey: String?, targetPx: Int, bitmap: Bitmap) {
    mediaKey ?: return
    val bytes = runCatching { bitmap.allocationByteCount }.getOrElse { bitmap.byteCount }
    AppLogger.recordDecodedMedia(
        mediaKey = mediaKey,
        targetPx = targetPx,
        decodedWidth = bitmap.width,
        decodedHeight = bitmap.height,
        byteCount = bytes,
    )
}

/**
 * ImageBitmap overload. If there is no Android bitmap behind it, bytes are estimated at 4 per
 * pixel and capped at Int.MAX_VALUE.
 */
private fun recordDecodedMedia(mediaKey: String?, targetPx: Int, image: ImageBitmap) {
    mediaKey ?: return
    val bytes = runCatching { image.asAndroidBitmap().allocationByteCount }.getOrElse {
        (image.width.toLong() * image.height * 4L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }
    AppLogger.recordDecodedMedia(
        mediaKey = mediaKey,
        targetPx = targetPx,
        decodedWidth = image.width,
        decodedHeight = image.height,
        byteCount = bytes,
    )
}
