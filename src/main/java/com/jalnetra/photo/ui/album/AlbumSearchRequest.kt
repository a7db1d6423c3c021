/*
 * Immutable search request snapshot.
 */
package com.jalnetra.photo.ui.album

/** 一次搜索请求的不可变快照。 */
data class AlbumSearchRequest(
    val query: String,
    val selectedTags: List<String>,
    val tagMatchMode: AlbumTagMatchMode
) {
    /**
     * Blank query and no tags means inactive, so nothing is searched.
     */
    val active: Boolean get() = query.isNotBlank() || selectedTags.isNotEmpty()
}
