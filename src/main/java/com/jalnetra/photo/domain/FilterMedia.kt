package com.jalnetra.photo.domain

/** Plain media snapshot that [MediaFilter.matches] can test. */
data class FilterMedia(
    val type: MediaType = MediaType.PHOTO,
    val capturedAt: Long = 0,
    val added: Long = 0,
    val size: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
    val durationMs: Long = 0,
    val mimeType: String = "",
    val relativePath: String = "",
    val orientation: Int = 0,
    val isScreenshot: Boolean = false,
    val isFavorite: Boolean = false
)
