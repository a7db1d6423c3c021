/*
 * Keeps free-text tags attached to media URIs in the app database, reading them as live flows or
 * one-off suspend queries and writing them through the DAO's per-URI replace. Every raw tag passes
 * through normalize, which yields a display name and a lowercase key. Deduplication and shared-tag
 * detection compare only the key, so case variants count as one tag. A URI's own tags are listed
 * oldest first by createdAt, while suggestion names come newest first.
 */
package com.jalnetra.photo.data

import android.content.Context
import com.jalnetra.photo.data.local.AppDatabase
import com.jalnetra.photo.data.local.MediaTagEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.Locale

object MediaTagStore {
    const val MAX_LENGTH = 20
    const val MAX_TAGS_PER_ITEM = 12
    fun observe(context: Context): Flow<List<MediaTagEntity>> = AppDatabase.getInstance(context).mediaTagDao().observeAll()

    fun observeByUri(context: Context): Flow<Map<String, List<String>>> =
        observe(context).map { rows ->
            rows.groupBy { it.mediaUri }.mapValues { (_, items) -> items.sortedBy { it.createdAt }.map { it.tag } }
        }

    fun recentNames(rows: List<MediaTagEntity>, limit: Int = 6): List<String> =
        uniqueNames(rows).take(limit)

    fun uniqueNames(rows: List<MediaTagEntity>): List<String> =
        rows.sortedByDescending { it.createdAt }.distinctBy { it.tagKey }.map { it.tag }

    /**
     * Example: "  Beach \n  Trip " becomes name "Beach Trip" with key "beach trip". Cutting to
     * MAX_LENGTH can leave a trailing space, which trimEnd removes, and all-whitespace input
     * returns null.
     */
    fun normalize(raw: String): MediaTag? {
        val name = raw.trim()
            .replace(Regex("""\s+"""), " ")
            .take(MAX_LENGTH)
            .trimEnd()
        if (name.isBlank()) return null
        return MediaTag(name = name, key = name.lowercase(Locale.ROOT))
    }

    suspend fun tagsFor(context: Context, uri: String): List<MediaTag> {
        val dao = AppDatabase.getInstance(context).mediaTagDao()
        return dao.forUri(uri)
            .sortedBy { it.createdAt }
            .map { MediaTag(it.tag, it.tagKey) }
    }

    suspend fun tagsFor(context: Context, uris: List<String>): Map<String, List<MediaTag>> =
        if (uris.isEmpty()) emptyMap() else {
            val dao = AppDatabase.getInstance(context).mediaTagDao()
            // Duplicate URIs are dropped before querying, and rows from each list that
            // SqliteChunks.single returns are concatenated. URIs with no rows are absent from the
            // map.
            SqliteChunks.single(uris.distinct())
                .flatMap { dao.forUris(it) }
                .groupBy { it.mediaUri }
                .mapValues { (_, items) -> items.sortedBy { it.createdAt }.map { MediaTag(it.tag, it.tagKey) } }
        }

    suspend fun applyTags(
        context: Context,
        uris: List<String>,
        selected: List<String>
    ) {
        val dao = AppDatabase.getInstance(context).mediaTagDao()
        val selectedUris = uris.filter { it.isNotBlank() }.distinct()
        if (selectedUris.isEmpty()) return
        // Invalid entries are dropped, case variants collapse to their first occurrence, and at
        // most 12 remain.
        val tags = selected.mapNotNull { normalize(it) }.distinctBy { it.key }.take(MAX_TAGS_PER_ITEM)
        // One timestamp serves the whole call, so tags written together tie on createdAt.
        val now = System.currentTimeMillis()
        // A single item gets exactly the selection, so an empty selection clears its tags.
        if (selectedUris.size == 1) {
            dao.replaceForUri(selectedUris.first(), tags.map { it.toEntity(selectedUris.first(), now) })
            return
        }
        val existingByUri = SqliteChunks.single(selectedUris)
            .flatMap { dao.forUris(it) }
            .groupBy { it.mediaUri }
        // Tags shared by every item are replaced by the selection; item-specific tags are kept.
        val sharedKeys = selectedUris
            .map { itemUri -> existingByUri[itemUri].orEmpty().map { it.tagKey }.toSet() }
            .reduceOrNull { acc, next -> acc intersect next }
            .orEmpty()
        selectedUris.forEach { itemUri ->
            val existing = existingByUri[itemUri].orEmpty()
                .filterNot { it.tagKey in sharedKeys }
                .map { MediaTag(it.tag, it.tagKey) }
            // Kept tags come before the selection, so when the cap of 12 is reached, the selected
            // tags at the end are the ones cut.
            val merged = (existing + tags).distinctBy { it.key }.take(MAX_TAGS_PER_ITEM)
            dao.replaceForUri(itemUri, merged.map { it.toEntity(itemUri, now) })
        }
    }

    private fun MediaTag.toEntity(uri: String, createdAt: Long) = MediaTagEntity(
        mediaUri = uri,
        tag = name,
        tagKey = key,
        createdAt = createdAt
    )
}
