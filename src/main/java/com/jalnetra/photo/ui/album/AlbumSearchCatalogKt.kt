/*
 * Turns raw album data into a search catalog in four passes: index items by URI string, group tags
 * per URI, keep only usable OCR text, then build one AlbumSearchSource per item in input order.
 * Each loop checks for cancellation on every element, so a cancelled search stops partway.
 */
@file:JvmName("AlbumSearchCatalogKt")

package com.jalnetra.photo.ui.album

import com.jalnetra.photo.data.ocr.ScreenshotTextIndex
import com.jalnetra.photo.domain.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Builds the search catalog on the default dispatcher. OCR text is only kept when it is
 * complete and its signature still matches the current media item.
 */
suspend fun prepareAlbumSearchCatalog(
    input: AlbumSearchCatalogInput,
): AlbumSearchCatalog = withContext(Dispatchers.Default) {
    val items = HashMap<String, MediaItem>(input.items.size)
    for (item in input.items) {
        currentCoroutineContext().ensureActive()
        // Items sharing a URI string overwrite each other here, yet each one still gets its own
        // source below.
        items[item.uri.toString()] = item
    }
    val tagsByUri = HashMap<String, MutableList<String>>()
    for (tag in input.tags) {
        currentCoroutineContext().ensureActive()
        // Duplicate tag rows are all appended, so one tag can appear twice in a source's list.
        tagsByUri.getOrPut(tag.mediaUri) { mutableListOf() } += tag.tag
    }
    val textByUri = HashMap<String, String>()
    for (screenshotText in input.text) {
        currentCoroutineContext().ensureActive()
        if (screenshotText.status == "COMPLETE") {
            val item = items[screenshotText.mediaUri]
            if (item != null && ScreenshotTextIndex.signature(item) == screenshotText.signature) {
                // If several accepted records share a URI, the last one wins.
                textByUri[screenshotText.mediaUri] = screenshotText.text
            }
        }
    }
    val sources = input.items.map { item ->
        currentCoroutineContext().ensureActive()
        val uri = item.uri.toString()
        AlbumSearchSource(
            id = uri,
            name = item.name,
            tags = tagsByUri[uri].orEmpty(),
            ocrText = textByUri[uri],
            note = input.notes[uri],
        )
    }
    AlbumSearchCatalog(input, sources, items, textByUri)
}
