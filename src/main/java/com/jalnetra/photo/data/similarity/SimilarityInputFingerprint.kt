/*
 * Derives two SHA-256 hex fingerprints from photo metadata. Both digests take the same URI-ordered
 * per-photo fields, but only the grouping digest also takes favorite flags and the sorted
 * exclusion pairs.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.domain.MediaItem
import java.security.MessageDigest
import kotlin.text.Charsets

object SimilarityInputFingerprint {
    data class Pair(
        val grouping: String,
        val comparison: String,
    )

    fun compute(
        photos: List<MediaItem>,
        exclusions: Set<kotlin.Pair<String, String>>,
        includeGrouping: Boolean = true,
    ): String {
        val usableExclusions = if (includeGrouping) exclusions else emptySet()
        val all = computeBoth(photos, usableExclusions)
        return if (includeGrouping) all.grouping else all.comparison
    }

    fun computeBoth(
        photos: List<MediaItem>,
        exclusions: Set<kotlin.Pair<String, String>>,
    ): Pair {
        val grouping = MessageDigest.getInstance("SHA-256")
        val comparison = MessageDigest.getInstance("SHA-256")
        fun both(value: Any?) {
            add(grouping, value)
            add(comparison, value)
        }
        // A fixed leading tag goes into both digests, so changing it changes every fingerprint.
        both("result-cache-1:10:15")
        // Sorting by URI string makes the result independent of list order, and exclusions are
        // sorted by both strings for the same reason.
        photos.sortedBy { it.uri.toString() }.forEach { photo ->
            both(photo.uri)
            both(photo.size)
            both(photo.dateModified)
            add(grouping, photo.isFavorite)
            both(photo.width)
            both(photo.height)
            both(photo.dateTaken)
            both(photo.added)
        }
        exclusions.sortedWith(compareBy({ it.first }, { it.second })).forEach { (left, right) ->
            add(grouping, left)
            add(grouping, right)
        }
        return Pair(grouping = hex(grouping), comparison = hex(comparison))
    }

    // Each value is length-prefixed with a zero separator so adjacent values cannot run together.
    private fun add(digest: MessageDigest, value: Any?) {
        // For example, "abc" feeds the bytes of "3", then a zero byte, then "abc", so ("ab","c")
        // and ("a","bc") hash differently. A null value hashes as the text null.
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        digest.update(bytes.size.toString().toByteArray(Charsets.UTF_8))
        digest.update(0)
        digest.update(bytes)
    }

    /**
     * Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
     */
    private fun hex(digest: MessageDigest): String = digest.digest().joinToString("") { "%02x".format(it) }
}
