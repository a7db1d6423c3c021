/*
 * One titled, kind-tagged group of search hits.
 */
package com.jalnetra.photo.ui.album

data class AlbumSearchSection(
    val title: String,
    val kind: AlbumSearchSectionKind,
    val hits: List<AlbumSearchHit>
)
