package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityFeatureEntity
import com.jalnetra.photo.domain.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/** 受并发上限保护地构建全部待处理照片的特征。*/
internal suspend fun buildAllFeatures(
    scope: CoroutineScope,
    pending: List<MediaItem>,
    semaphore: Semaphore,
    engine: ClassicSimilarityEngine,
): List<SimilarityFeatureEntity> = pending.map { item ->
    scope.async { buildFeatureTask(semaphore, engine, item) }
}.awaitAll()
