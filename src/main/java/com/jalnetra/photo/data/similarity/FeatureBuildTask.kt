/*
 * Builds one photo's features while holding a semaphore permit, which caps how many builds run at
 * once.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityFeatureEntity
import com.jalnetra.photo.domain.MediaItem
import kotlinx.coroutines.sync.Semaphore

/** 获取并发令牌后构建单张照片的特征，完成后释放令牌。*/
internal suspend fun buildFeatureTask(
    semaphore: Semaphore,
    engine: ClassicSimilarityEngine,
    item: MediaItem,
): SimilarityFeatureEntity {
    // This is acquired outside the try, so a cancelled wait never releases a permit it never got.
    semaphore.acquire()
    return try {
        engine.buildFeatures(item)
    } finally {
        semaphore.release()
    }
}
