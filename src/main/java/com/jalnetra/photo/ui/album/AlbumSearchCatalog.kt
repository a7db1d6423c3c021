/*
 * Holds the result of prepareAlbumSearchCatalog: its input, one search source per item, and
 * URI-keyed lookups.
 */
package com.jalnetra.photo.ui.album

import com.jalnetra.photo.domain.MediaItem

class AlbumSearchCatalog(
    val input: AlbumSearchCatalogInput,
    val sources: List<AlbumSearchSource>,
    val itemsByUri: Map<String, MediaItem>,
    val textByUri: Map<String, String>,
)
