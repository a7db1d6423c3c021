/*
 * Maps a viewer list index to a key by applying the function to the item at that index.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.domain.MediaItem

private class ReviewViewerKeyLambda(
    private val key: (MediaItem) -> Any?,
    private val items: List<MediaItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
