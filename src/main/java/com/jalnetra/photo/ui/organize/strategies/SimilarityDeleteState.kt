package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.domain.MediaItem

/**
 * Keeps an ordered list of URI strings, where addAll skips values already present, and sums their
 * sizes from a map that updateItems rebuilds in full from the latest items.
 */
class SimilarityDeleteState(
    private val uris: MutableList<String>,
    private var sizesByUri: Map<String, Long> = emptyMap(),
) {
    val pendingDeleteUris: Set<String> get() = uris.toSet()
    val pendingDeleteCount: Int get() = uris.size
    /**
     * URIs missing from the size map add zero bytes.
     */
    val pendingDeleteBytes: Long get() = uris.sumOf { sizesByUri[it] ?: 0L }

    fun updateItems(items: List<MediaItem>) {
        sizesByUri = items.associate { item -> item.uri.toString() to item.size }
    }

    fun addAll(values: Collection<String>) {
        for (value in values) {
            // A linear scan of the list keeps repeats out.
            if (value !in uris) uris.add(value)
        }
    }

    fun remove(uri: String) {
        uris.remove(uri)
    }

    fun clear() {
        uris.clear()
    }
}
