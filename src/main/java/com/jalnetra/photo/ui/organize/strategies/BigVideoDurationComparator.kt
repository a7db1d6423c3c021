/*
 * Orders media longest first, since b's durationMs is compared against a's.
 */
package com.jalnetra.photo.ui.organize.strategies

import com.jalnetra.photo.domain.MediaItem

internal class BigVideoDurationComparator : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int =
        b.durationMs.compareTo(a.durationMs)
}
