/*
 * Holds one photo's hits across tags, note, recognized text and file name.
 */
package com.jalnetra.photo.ui.album

/**
 * 单张照片的一条搜索命中。
 *
 * 没有命中即返回 null（见 [matchAlbumSearch]）。
 */
data class AlbumSearchMatch(
    val matchedTags: List<String>,
    val textSnippet: String?,
    val nameMatch: Boolean,
    val noteSnippet: String? = null,
) {
    /**
     * Any single field hit is enough.
     */
    val matched: Boolean
        get() = matchedTags.isNotEmpty() || textSnippet != null || nameMatch || noteSnippet != null
}
