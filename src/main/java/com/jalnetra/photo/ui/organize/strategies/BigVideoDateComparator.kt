/*
 * Orders media newest first, using the later of each item's dateTaken and added values.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.domain.MediaItem

internal class BigVideoDateComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int =
        maxOf(b.dateTaken, b.added).compareTo(maxOf(a.dateTaken, a.added))
}
