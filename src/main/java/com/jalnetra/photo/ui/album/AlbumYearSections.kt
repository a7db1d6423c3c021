/*
 * Builds year sections from the items, using the time-sort value read once at call time, so a
 * later sort change needs another call.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.runtime.MutableState

import com.jalnetra.photo.domain.MediaItem

internal suspend fun albumYearSections(
    items: List<MediaItem>,
    albumTimeSortState: MutableState<TimeSort>,
): List<YearSection> =
    buildYearSections(
        items = items,
        sort = albumTimeSortState.value,
    )
