/*
 * Supplies null as the key for every media item, whatever the item.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.domain.MediaItem

private object ReviewViewerNoKey : (MediaItem) -> Any? {
    override fun invoke(item: MediaItem): Any? = null
}
