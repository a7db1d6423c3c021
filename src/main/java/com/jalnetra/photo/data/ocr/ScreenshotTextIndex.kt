/*
 * Runs text recognition over screenshots and stores each result, or a failed marker, in the media
 * analysis database. update selects screenshots whose stored row the policy says needs
 * recognition, waits for similarity analysis to finish, then recognizes them in parallel using a
 * small pool of recognizers passed around through a channel. recognizeOrFail decodes each image in
 * horizontal bands, skips overlapping duplicate lines from the text and records every line's box
 * as JSON. The mutex stops update and clear from overlapping, and the state flows expose progress,
 * the running state and setting changes.
 */
package com.jalnetra.photo.data.ocr

import android.app.ActivityManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.ScreenshotTextEntity
import com.jalnetra.photo.data.similarity.SimilarityIndexWorker
import com.jalnetra.photo.domain.MediaItem
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Screenshot text search index state and an actual Chinese ML Kit implementation, lifecycle, and cleanup.
 */
object ScreenshotTextIndex {
    /**
     * Stamped into every saved row and passed to needsRecognition with the stored row, so the
     * policy can compare the two.
     */
    const val VERSION = 1
    private val mutex = Mutex()
    /**
     * The pair is (done, total): it is reset to 0 to pending.size and bumped after each saved row.
     */
    val progress = MutableStateFlow(0 to 0)
    val running = MutableStateFlow(false)
    /**
     * Goes up on every setEnabled call, so collectors see a change even when the stored flag keeps
     * the same value.
     */
    val settingsRevision = MutableStateFlow(0)

    /**
     * Reads false when the flag has never been written.
     */
    fun enabled(context: Context) =
        context.getSharedPreferences("text_search", Context.MODE_PRIVATE).getBoolean(
            "enabled",
            false
        )

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("text_search", Context.MODE_PRIVATE).edit().putBoolean(
            "enabled",
            enabled
        ).apply(); settingsRevision.value += 1
    }

    /**
     * Joins size, modification time and orientation, so 2048, 55 and 90 give "2048:55:90"; a
     * change in any of them gives a new signature.
     */
    fun signature(item: MediaItem) = "${item.size}:${item.dateModified}:${item.orientation}"

    suspend fun update(context: Context, media: List<MediaItem>) {
        mutex.withLock {
            // This non-local return leaves withLock, which releases the mutex.
            if (!enabled(context)) return
            withContext(Dispatchers.IO) {
                val app = context.applicationContext
                // 1. 评估需要识别的截图
                val dao = AppDatabase.getInstance(app).mediaAnalysisDao()
                val screenshots = media.filter { it.isScreenshot }
                // Keys rows by uri.toString(), the same form recognizeOrFail stores, so lookups
                // match.
                val byUri = dao.allText().associateBy { it.mediaUri }
                val pending = screenshots.filter {
                    ScreenshotOcrPolicy.needsRecognition(byUri[it.uri.toString()], signature(it), VERSION)
                }
                progress.value = 0 to pending.size
                // With nothing pending, progress stays at 0 to 0 and no recognizer is created.
                if (pending.isEmpty()) return@withContext
                // 2. 等待相似度分析结束；期间设置被关闭则退出。
                while (SimilarityIndexWorker.isAnalysisRunning()) {
                    ensureActive()
                    if (!enabled(app)) return@withContext
                    delay(500)
                }
                // 3. 每路持自己的 recognizer。
                val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val maxHeap = Runtime.getRuntime().maxMemory()
                val cpus = Runtime.getRuntime().availableProcessors()
                val concurrency = ScreenshotOcrPolicy.concurrency(activityManager.isLowRamDevice, maxHeap, cpus)
                // Capacity equals concurrency, so each trySend in the loop below succeeds and the
                // check holds. Each task suspends on receive until a recognizer is free, so at
                // most concurrency recognitions run at once even though one async is started per
                // item.
                val recognizers = Channel<TextRecognizer>(concurrency)
                repeat(concurrency) {
                    recognizers.trySend(TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())).isSuccess
                        .also { check(it) }
                }
                running.value = true
                val done = AtomicInteger(0)
                try {
                    coroutineScope {
                        pending.map { media ->
                            async {
                                ensureActive()
                                // Items skipped here or in the wait below do not advance progress,
                                // so done can stay below the total.
                                if (!enabled(app)) return@async
                                while (SimilarityIndexWorker.isAnalysisRunning()) {
                                    ensureActive()
                                    if (!enabled(app)) return@async
                                    delay(500)
                                }
                                val recognizer = recognizers.receive()
                                try {
                                    // recognizeOrFail turns failures other than cancellation into
                                    // a FAILED row, so one bad image is saved and counted instead
                                    // of cancelling its siblings.
                                    dao.saveText(recognizeOrFail(app, media, recognizer))
                                    progress.value = done.incrementAndGet() to pending.size
                                } finally {
                                    // 归还 recognizer 供后续识别任务使用。
                                    recognizers.trySend(recognizer)
                                }
                            }
                        }.awaitAll()
                    }
                } finally {
                    // 总是 close 所有 recognizer，无论成功/取消/异常。
                    while (true) {
                        // Runs after coroutineScope has finished every child, so each recognizer
                        // is back in the channel and all of them are closed.
                        val recognizer = recognizers.tryReceive().getOrNull() ?: break
                        recognizer.close()
                    }
                    running.value = false
                }
            }
        }
    }

    suspend fun clear(context: Context) {
        // Disabling first makes running tasks see enabled as false and stop, so the lock is freed
        // sooner for clearText.
        setEnabled(context, false)
        mutex.withLock { AppDatabase.getInstance(context).mediaAnalysisDao().clearText() }
    }

    @Suppress("kotlin:S135", "kotlin:S3776" /* 图片条带截取 + OCR 行几何解析 因算法本身而复杂 */)
    internal suspend fun recognizeOrFail(
        context: Context,
        item: MediaItem,
        recognizer: TextRecognizer,
    ): ScreenshotTextEntity {
        val uri = item.uri.toString()
        val sig = signature(item)
        return try {
            val rotation = normalizedRotation(item.orientation)
            val pieces = mutableListOf<String>()
            val geometry = JSONArray()
            // A null stream falls through to the elvis error and ends up as a FAILED row.
            context.contentResolver.openInputStream(item.uri)?.use { input ->
                val region = BitmapRegionDecoder.newInstance(input, false) ?: error("Unable to decode")
                try {
                    // top is the band's first row in full-size pixels, and index counts bands for
                    // the duplicate check.
                    var top = 0; var index = 0
                    while (top < region.height) {
                        currentCoroutineContext().ensureActive()
                        val bottom = ScreenshotOcrPolicy.bandBottom(top, region.height)
                        val sample = ScreenshotOcrPolicy.sampleSize(region.width, bottom - top)
                        val options = BitmapFactory.Options().apply { inSampleSize = sample }
                        // inSampleSize shrinks the band bitmap, so line boxes are in downsampled
                        // band coordinates.
                        val band = region.decodeRegion(Rect(0, top, region.width, bottom), options) ?: error("Empty region")
                        try {
                            // The ML Kit task runs to completion regardless of cancellation.
                            val result = withContext(NonCancellable) {
                                suspendCancellableCoroutine<Text> { continuation ->
                                    recognizer.process(InputImage.fromBitmap(band, rotation))
                                        .addOnSuccessListener { continuation.resume(it) }
                                        .addOnFailureListener { continuation.resumeWithException(it) }
                                }
                            }
                            currentCoroutineContext().ensureActive()
                            result.textBlocks.flatMap { it.lines }.forEach { line ->
                                val box = line.boundingBox
                                // Lines judged duplicates are left out of the text but still
                                // recorded in the geometry.
                                val duplicate = ScreenshotOcrPolicy.isOverlapDuplicate(index, box?.bottom, sample, line.text, pieces)
                                if (!duplicate) pieces += line.text
                                geometry.put(JSONObject().apply {
                                    // bandTop, sample and rotation are stored with each line so
                                    // its box can be mapped back to the full image.
                                    put("text", line.text); put("bandTop", top); put("sample", sample); put("rotation", rotation)
                                    if (box != null) {
                                        put("left", box.left); put("top", box.top); put("right", box.right); put("bottom", box.bottom)
                                    }
                                })
                            }
                        } finally {
                            @Suppress("BitmapLeak" /* 已 recycle，误报 */)
                            band.recycle()
                        }
                        // The last band ends exactly at the image height, so this stops the loop
                        // without asking for another start.
                        if (bottom == region.height) break
                        top = ScreenshotOcrPolicy.nextBandTop(bottom, region.height); index++
                    }
                } finally {
                    region.recycle()
                }
            } ?: error("Unavailable media")
            // COMPLETE rows hold the unique lines joined by newlines, plus the geometry array.
            ScreenshotTextEntity(uri, sig, VERSION, pieces.joinToString("\n"), geometry.toString(), "COMPLETE", System.currentTimeMillis())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (memory: OutOfMemoryError) {
            ScreenshotTextEntity(uri, sig, VERSION, "", "[]", "FAILED", System.currentTimeMillis())
        } catch (error: Exception) {
            ScreenshotTextEntity(uri, sig, VERSION, "", "[]", "FAILED", System.currentTimeMillis())
        }
    }

    // 归一到 [0, 360)，非 90 度倍数按 0 处理
    private fun normalizedRotation(orientation: Int): Int {
        // -90 becomes (-90 + 360) % 360 = 270, and 45 is not a multiple of 90, so it becomes 0.
        val degrees = (orientation % 360 + 360) % 360
        return if (degrees % 90 != 0) 0 else degrees
    }
}
