/*
 * Orders media largest first, since b's size is compared against a's.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.domain.MediaItem

internal class BigVideoSizeComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int =
        b.size.compareTo(a.size)
}
