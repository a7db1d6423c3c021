/*
 * Holds the fields an item is searched by; OCR text and note may be null.
 */
package com.jalnetra.photo.ui.album

data class AlbumSearchSource(
    val id: String,
    val name: String,
    val tags: List<String>,
    val ocrText: String?,
    val note: String? = null,
)
