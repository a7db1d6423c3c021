/*
 * Returns loaded media in favorite-key order by matching keys against URI strings, skipping any
 * key with no matching item.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.domain.MediaItem

private fun favoriteMediaList(media: List<MediaItem>, favoriteKeys: List<String>): List<MediaItem> {
    val byUri = media.associateBy { it.uri.toString() }
    return favoriteKeys.mapNotNull { byUri[it] }
}
