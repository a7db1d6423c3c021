/*
 * Bundles a catalog, search results and their matched media items.
 */
package com.jalnetra.photo.ui.album

import com.jalnetra.photo.domain.MediaItem

class AlbumSearchPresentation(
    val catalog: AlbumSearchCatalog,
    val result: AlbumSearchResults,
    val matches: List<MediaItem>
)
