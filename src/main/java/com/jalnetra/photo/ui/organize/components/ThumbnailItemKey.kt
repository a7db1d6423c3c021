/*
 * Supplies lazy-list keys by passing the index and the item at that index to the key function;
 * out-of-range indices throw.
 */
package com.jalnetra.photo.ui.organize.components

import com.jalnetra.photo.domain.MediaItem

/** `items(key = ...)`：以索引與該位置的項目求出 key。 */
internal class ThumbnailItemKey(
    private val key: (Int, MediaItem) -> Any,
    private val items: List<MediaItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
