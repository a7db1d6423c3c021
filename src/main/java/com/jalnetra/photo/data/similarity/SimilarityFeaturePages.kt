/*
 * Gathers every feature row by calling the supplied loader page by page with a growing offset.
 */
package com.jalnetra.photo.data.similarity

import com.jalnetra.photo.data.local.SimilarityFeatureRow

object SimilarityFeaturePages {
    const val PAGE_SIZE: Int = 500

    suspend fun loadReady(
        version: Int,
        pageSize: Int = PAGE_SIZE,
        loadPage: suspend (limit: Int, offset: Int) -> List<SimilarityFeatureRow>,
    ): List<SimilarityFeatureRow> {
        val out = mutableListOf<SimilarityFeatureRow>()
        var offset = 0
        while (true) {
            val page = loadPage(pageSize.coerceAtLeast(1), offset)
            if (page.isEmpty()) break
            out.addAll(page)
            // A short page ends the loop without a further query: 1200 rows at 500 per page load
            // as 500, 500, 200.
            if (page.size < pageSize) break
            offset += page.size
        }
        return out
    }
}
