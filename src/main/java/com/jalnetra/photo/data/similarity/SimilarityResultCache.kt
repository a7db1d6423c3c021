/*
 * Persists the input fingerprint of the last completed scan in private SharedPreferences.
 * isCacheHit compares the current photos, cached feature signatures and exclusions against that
 * fingerprint to decide whether the old result can be reused.
 */
package com.jalnetra.photo.data.similarity

import android.content.Context
import android.content.SharedPreferences
import com.jalnetra.photo.data.local.SimilarityFeatureSignature
import com.jalnetra.photo.domain.MediaItem

/**
 * Durable record of the last completed similarity scan, plus the check whether its result
 * can be reused unchanged for the current library.
 */
internal object SimilarityResultCache {
    const val PREFS = "similarity_result_cache"
    const val KEY_COMPLETED = "completed"
    const val KEY_FEATURES_READY = "features_ready"
    const val KEY_VERIFIED = "verified"
    const val KEY_COMPARISON_VERSION = "comparison_version"

    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Returns null when no completed scan has been recorded.
     */
    fun completedFingerprint(context: Context): String? = prefs(context).getString(KEY_COMPLETED, null)

    fun isCacheHit(
        photos: List<MediaItem>,
        cached: Map<String, SimilarityFeatureSignature>,
        exclusions: Set<Pair<String, String>>,
        previousDone: Boolean,
        completedFingerprint: String?,
        fullRebuild: Boolean = false,
        /** Comparison policy changed since the last completed scan. */
        versionChanged: Boolean = false,
    ): Boolean {
        // The cheap flag and size checks run first, so any mismatch returns before the per-photo
        // checks.
        if (fullRebuild || !previousDone || versionChanged || photos.size != cached.size) return false
        return photos.all { photo ->
            val signature = cached[photo.uri.toString()]
            // A photo with no cached signature fails here, because null never equals the photo's
            // favourite flag. The fingerprint is computed only when every photo passes.
            !FeatureCachePolicy.needsRebuild(signature, photo) && signature?.isFavorite == photo.isFavorite
        } && completedFingerprint == SimilarityInputFingerprint.compute(photos, exclusions)
    }
}
