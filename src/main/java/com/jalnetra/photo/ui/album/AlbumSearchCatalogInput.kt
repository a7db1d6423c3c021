/*
 * Bundles the raw data for prepareAlbumSearchCatalog: media items, their tag rows, screenshot text
 * records, and notes keyed by the item URI string.
 */
package com.jalnetra.photo.ui.album

import com.jalnetra.photo.data.local.MediaTagEntity
import com.jalnetra.photo.data.local.ScreenshotTextEntity
import com.jalnetra.photo.domain.MediaItem

class AlbumSearchCatalogInput(
    val items: List<MediaItem>,
    val tags: List<MediaTagEntity>,
    val text: List<ScreenshotTextEntity>,
    val notes: Map<String, String>,
)
