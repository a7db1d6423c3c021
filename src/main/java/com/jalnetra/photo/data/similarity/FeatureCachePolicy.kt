/*
 * Decides whether a cached similarity feature row still fits a media item. The matchesSignature
 * overloads require the same size, modification time, favourite flag and algorithm version 10. The
 * needsRebuild overloads also require status READY, and the signature variant additionally
 * compares width, height and taken time.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityFeatureEntity
import com.jalnetra.photo.data.local.SimilarityFeatureSignature
import com.jalnetra.photo.domain.MediaItem

internal object FeatureCachePolicy {

    /**
     * A null cache entry never matches.
     */
    fun matchesSignature(
        cached: SimilarityFeatureEntity?,
        mediaSize: Long,
        dateModified: Long,
        isFavorite: Boolean,
    ): Boolean = cached != null &&
        cached.mediaSize == mediaSize &&
        cached.dateModified == dateModified &&
        cached.algorithmVersion == 10 &&
        cached.isFavorite == isFavorite

    /**
     * Delegates using the item's own size, modification time and favourite flag.
     */
    fun needsRebuild(cached: SimilarityFeatureEntity?, item: MediaItem): Boolean =
        needsRebuild(
            cached = cached,
            mediaSize = item.size,
            dateModified = item.dateModified,
            isFavorite = item.isFavorite,
        )

    /**
     * Returns true for a null entry, a status other than READY, or any change in size,
     * modification time or version.
     */
    fun needsRebuild(
        cached: SimilarityFeatureEntity?,
        mediaSize: Long,
        dateModified: Long,
        isFavorite: Boolean = cached?.isFavorite ?: false,
    ): Boolean = cached == null ||
        cached.status != "READY" ||
        cached.mediaSize != mediaSize ||
        cached.dateModified != dateModified ||
        cached.algorithmVersion != 10

    fun matchesSignature(
        cached: SimilarityFeatureSignature?,
        mediaSize: Long,
        dateModified: Long,
        isFavorite: Boolean,
    ): Boolean = cached != null &&
        cached.mediaSize == mediaSize &&
        cached.dateModified == dateModified &&
        cached.algorithmVersion == 10 &&
        cached.isFavorite == isFavorite

    fun needsRebuild(cached: SimilarityFeatureSignature?, item: MediaItem): Boolean {
        if (cached == null || cached.status != "READY") return true
        if (cached.mediaSize != item.size ||
            cached.dateModified != item.dateModified ||
            cached.width != item.width ||
            cached.height != item.height
        ) {
            return true
        }
        // 拍摄时间无效时回退到添加时间。
        val takenAt = item.dateTaken.takeIf { it > 0L } ?: item.added
        return cached.dateTaken != takenAt || cached.algorithmVersion != 10
    }
}
