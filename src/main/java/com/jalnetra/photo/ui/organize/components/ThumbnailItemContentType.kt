/*
 * Supplies contentType for a lazy list and always returns null, but reading items[index] makes an
 * out-of-range index throw.
 */
package com.jalnetra.photo.ui.organize.components

import com.jalnetra.photo.domain.MediaItem

/** `items(contentType = ...)`：內容類型一律為 null，但仍以索引讀取清單。 */
internal class ThumbnailItemContentType(
    private val items: List<MediaItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
