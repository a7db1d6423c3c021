/*
 * Pairs a result id with the AlbumSearchMatch describing how it matched.
 */
package com.jalnetra.photo.ui.album

data class AlbumSearchHit(
    val id: String,
    val match: AlbumSearchMatch,
)
