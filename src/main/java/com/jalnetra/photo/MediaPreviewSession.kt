/*
 * Bundles a list of media items, the shown index, and delete and navigation-direction flags.
 */
package com.jalnetra.photo

import com.jalnetra.photo.domain.MediaItem

internal data class MediaPreviewSession(
    val items: List<MediaItem>,
    val index: Int,
    val allowDelete: Boolean = false,
    val isForwardNavigation: Boolean = false
)
