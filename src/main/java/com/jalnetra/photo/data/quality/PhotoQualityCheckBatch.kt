/*
 * Analyzes a batch of media items with one coroutine per item in the supplied scope and returns
 * the results in batch order. Each item's cached quality row, motion entry and similarity feature
 * are looked up by its URI string, and a missing entry is passed as null.
 */
package com.jalnetra.photo.data.quality

import android.content.Context
import com.jalnetra.photo.data.local.MotionCacheEntity
import com.jalnetra.photo.data.local.PhotoQualityEntity
import com.jalnetra.photo.data.local.SimilarityFeatureEntity
import com.jalnetra.photo.domain.MediaItem
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Analyzes every item of the batch concurrently and waits for all results
internal suspend fun analyzeBatch(
    scope: CoroutineScope,
    batch: List<MediaItem>,
    context: Context,
    cached: HashMap<String, PhotoQualityEntity>,
    motionCache: HashMap<String, MotionCacheEntity>,
    features: HashMap<String, SimilarityFeatureEntity>,
    timing: PhotoQualityCheck.Timings,
    reusedSimilarity: AtomicInteger,
    forceRebuild: Boolean
): List<PhotoQualityCheck.Checked> =
    batch.map { item ->
        scope.async {
            // Cached data may be reused only when forceRebuild is false. The timing and
            // reusedSimilarity objects are shared by every concurrent analysis. If any analysis
            // throws, awaitAll rethrows that exception.
            PhotoQualityCheck.analyze(
                context,
                item,
                cached[item.uri.toString()],
                motionCache[item.uri.toString()],
                features[item.uri.toString()],
                timing,
                reusedSimilarity,
                !forceRebuild
            )
        }
    }.awaitAll()
