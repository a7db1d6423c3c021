/*
 * Runs one photo quality analysis pass over the given items. It reads cached quality, motion and
 * similarity rows in batches of 400 URIs, and sends to analysis only the photos whose cached
 * quality row is rejected by reusableQuality. The rest are analyzed in groups sized by
 * qualityConcurrency, and each group waits while similarity analysis or screenshot text
 * recognition is running. Results build up in a shared list that is written to the database once
 * it reaches 16 rows, with a last write in finally. Status text and a (done, total) progress pair
 * go to PhotoQualityCheck, and start, checkpoint and result events are logged under one operation
 * id.
 */
package com.jalnetra.photo.data.quality

import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock

import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.MotionCacheEntity
import com.jalnetra.photo.data.local.PhotoQualityEntity
import com.jalnetra.photo.data.local.SimilarityFeatureEntity
import com.jalnetra.photo.data.ocr.ScreenshotTextIndex
import com.jalnetra.photo.data.similarity.SimilarityIndexWorker
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.opencv.android.OpenCVLoader

internal class PhotoQualityCheckRunBlock(
    private val context: Context,
    private val items: List<MediaItem>,
    private val forceRebuild: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // check throws IllegalStateException when OpenCV's local init returns false, so the run
        // stops before any database work.
        check(OpenCVLoader.initLocal()) { "Check failed." }
        val database = AppDatabase.getInstance(context)
        val dao = database.mediaAnalysisDao()
        val similarityDao = database.similarityDao()
        // Keeps only photos and drops repeated URIs, keeping the first, so each URI is analyzed
        // and counted once.
        val photos = items.filter { it.type == MediaType.PHOTO }.distinctBy { it.uri }
        val startedAt = SystemClock.elapsedRealtime()
        val operationId = AppLogger.newActionId("quality")
        val timings = PhotoQualityCheck.Timings()
        var saveMs = 0L
        val similarityReuse = AtomicInteger()
        var result = "success"
        var analyzedCount = 0
        var waitingMs = 0L
        // Clearing runs before the cache read, so the read below sees the table as it is after
        // clearing.
        if (forceRebuild) {
            PhotoQualityCheck.message.value = "正在清空质量缓存"
            dao.clearQuality()
        }
        PhotoQualityCheck.message.value = "正在读取分析缓存"
        // 按 400 个 URI 一批读取质量和运动缓存。
        val uris = photos.map { it.uri.toString() }
        val cachedQuality = HashMap<String, PhotoQualityEntity>(photos.size)
        val cachedMotion = HashMap<String, MotionCacheEntity>(photos.size)
        // With 1000 URIs this makes three query rounds, of 400, 400 and 200 URIs; if a URI returns
        // more than one row, the later row replaces the earlier one.
        uris.chunked(400).forEach { batch ->
            dao.qualityForUris(batch).forEach { cachedQuality[it.mediaUri] = it }
            dao.motionForUris(batch).forEach { cachedMotion[it.mediaUri] = it }
        }
        val pending = photos.filterNot { reusableQuality(cachedQuality[it.uri.toString()], PhotoQualityCheck.signature(it), 2) }
        // Photos that skip analysis count as done, so progress starts at reusedCount rather than
        // zero.
        val reusedCount = photos.size - pending.size
        // 读取待分析照片已有的相似度特征，供分析时复用。
        val similarityFeatures = HashMap<String, SimilarityFeatureEntity>(pending.size)
        // Similarity features are loaded only for pending photos, because only they reach
        // analyzeBatch.
        pending.map { it.uri.toString() }.chunked(400).forEach { batch ->
            similarityDao.featuresForUris(batch).forEach { similarityFeatures[it.mediaUri] = it }
        }
        val appManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val concurrency = qualityConcurrency(
            appManager.isLowRamDevice,
            Runtime.getRuntime().maxMemory(),
            Runtime.getRuntime().availableProcessors(),
        )
        PhotoQualityCheck.progress.value = reusedCount to photos.size
        AppLogger.event(
            "PhotoQuality",
            "analysis",
            "start",
            operationId,
            mapOf(
                "photos" to photos.size,
                "cached" to reusedCount,
                "pending" to pending.size,
                "forceRebuild" to forceRebuild,
                "concurrency" to concurrency,
                "cacheMs" to (SystemClock.elapsedRealtime() - startedAt),
            ),
        )
        val checked = mutableListOf<PhotoQualityCheck.Checked>()
        // flush shares checked and saveMs with the loop and the finally block. Clearing the list
        // after the save stops the same rows from being written twice, so the flush in finally
        // after a normal finish does nothing.
        suspend fun flush() {
            if (checked.isEmpty()) return
            val started = SystemClock.elapsedRealtime()
            val motions = checked.mapNotNull { it.motion }
            dao.saveAnalysisBatch(checked.map { it.row }, motions)
            saveMs += SystemClock.elapsedRealtime() - started
            checked.clear()
        }
        try {
            // 每组并发分析 concurrency 张照片，结果累积到 16 条后批量写入。
            pending.chunked(concurrency).forEach { group ->
                scope.ensureActive()
                val groupStarted = SystemClock.elapsedRealtime()
                // 相似照片分析或截图文字识别运行时先等待。
                while (SimilarityIndexWorker.isAnalysisRunning() || ScreenshotTextIndex.running.value) {
                    PhotoQualityCheck.message.value = if (SimilarityIndexWorker.isAnalysisRunning()) "等待相似照片分析完成" else "等待截图文字识别完成"
                    delay(300)
                }
                waitingMs += SystemClock.elapsedRealtime() - groupStarted
                PhotoQualityCheck.message.value = "正在分析照片 · 请保持应用在前台"
                // coroutineScope returns only after every child analysis in the group has
                // finished; if one fails, the rest of the group is cancelled and the error reaches
                // the catch blocks.
                val rows = coroutineScope {
                    analyzeBatch(
                        scope = this,
                        batch = group,
                        context = context,
                        cached = cachedQuality,
                        motionCache = cachedMotion,
                        features = similarityFeatures,
                        timing = timings,
                        reusedSimilarity = similarityReuse,
                        forceRebuild = forceRebuild,
                    )
                }
                checked += rows
                analyzedCount += rows.size
                if (checked.size >= 16) flush()
                PhotoQualityCheck.progress.value = (reusedCount + analyzedCount) to photos.size
                // Logs about once per 100 analyzed photos: with concurrency 4, a count of 100
                // gives remainder 0 and logs, while 104 gives remainder 4 and does not.
                if (analyzedCount % 100 < concurrency) {
                    AppLogger.event(
                        "PhotoQuality",
                        "analysis",
                        "checkpoint",
                        operationId,
                        mapOf(
                            "processed" to PhotoQualityCheck.progress.value.first,
                            "total" to photos.size,
                            "elapsedMs" to (SystemClock.elapsedRealtime() - startedAt),
                        ),
                    )
                }
            }
            flush()
            PhotoQualityCheck.message.value = "分析完成"
        } catch (cause: CancellationException) {
            result = "interrupted"
            PhotoQualityCheck.message.value = "已保存进度，返回应用后继续"
            throw cause
        } catch (cause: Exception) {
            result = "failure"
            throw cause
        } finally {
            // 可识别分析的数据库写入通过 NonCancellable 完成；返回应用后可以不重新打开每张图片而继续。
            withContext(NonCancellable) {
                flush()
            }
            // Logs the final result together with total time, wait time, decode, compute, motion
            // and write times, and the count of reused similarity features.
            AppLogger.event(
                "PhotoQuality",
                "analysis",
                result,
                operationId,
                mapOf(
                    "photos" to photos.size,
                    "cached" to reusedCount,
                    "analyzed" to analyzedCount,
                    "similarityReuse" to similarityReuse.get(),
                    "elapsedMs" to (SystemClock.elapsedRealtime() - startedAt),
                    "waitMs" to waitingMs,
                    "motionMs" to timings.motion.get(),
                    "decodeMs" to timings.decode.get(),
                    "computeMs" to timings.compute.get(),
                    "writeMs" to saveMs,
                    "concurrency" to concurrency,
                ),
            )
        }
    }
}
