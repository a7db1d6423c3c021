/*
 * Turns a stream of search requests into resolved results and keeps only the latest. Equal
 * consecutive requests are dropped, and mapLatest cancels in-flight work when a new request
 * arrives. Active requests wait out a debounce, then are grouped across sources on Default. The
 * hits are deduplicated into an ordered id list with indexes and passed to resolve.
 */
package com.jalnetra.photo.ui.album

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapLatest

/** 最新请求短路流：有效请求先 debounce，再在 Default 上分组搜索，只采纳最后一次请求的结果。 */
fun <T> Flow<AlbumSearchRequest>.latestAlbumSearch(
    sources: List<AlbumSearchSource>,
    debounceMillis: Long = 120L,
    initialDebounceMillis: Long = debounceMillis,
    resolve: suspend (AlbumSearchResults) -> T
): Flow<T> = flow {
    // Only the first distinct request uses initialDebounceMillis; later ones use debounceMillis.
    var firstRequest = true
    distinctUntilChanged()
        .mapLatest { request ->
            val delayMillis = if (firstRequest) initialDebounceMillis else debounceMillis
            firstRequest = false
            if (request.active) delay(delayMillis)
            withContext(Dispatchers.Default) {
                // Captured so the grouping callback and the loops can check whether this request
                // was cancelled.
                val requestContext = currentCoroutineContext()
                val sections = if (request.active) {
                    groupAlbumSearch(
                        sources = sources,
                        query = request.query,
                        selectedTags = request.selectedTags,
                        matchMode = request.tagMatchMode
                    ) { requestContext.ensureActive() }
                } else {
                    // Inactive requests skip both the delay and the search, giving empty sections.
                    emptyList()
                }
                val orderedIds = linkedMapOf<String, Int>()
                sections.forEach { section ->
                    section.hits.forEach { hit ->
                        requestContext.ensureActive()
                        // An id found in several sections keeps its first position; sections a,b
                        // then b,c give a=0, b=1, c=2.
                        if (hit.id !in orderedIds) orderedIds[hit.id] = orderedIds.size
                    }
                }
                requestContext.ensureActive()
                val resolved = resolve(
                    AlbumSearchResults(
                        request = request,
                        sections = sections,
                        orderedIds = orderedIds.keys.toList(),
                        indexById = orderedIds
                    )
                )
                // Checked again after resolve so a superseded request's result is not emitted.
                requestContext.ensureActive()
                resolved
            }
        }
        .collect { emit(it) }
}
