package com.jalnetra.photo.ui.album

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * ensureActive on each id lets a cancelled search stop mid-mapping. Items may be fewer than
 * orderedIds, or empty.
 */
internal suspend fun albumSearchPresentation(
    catalog: AlbumSearchCatalog,
    results: AlbumSearchResults,
): AlbumSearchPresentation {
    // Keeps the search order and skips ids the catalog no longer knows.
    val items = results.orderedIds.mapNotNull { identity ->
        coroutineContext.ensureActive()
        catalog.itemsByUri[identity]
    }
    return AlbumSearchPresentation(catalog, results, items)
}
