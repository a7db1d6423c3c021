/*
 * Media grouped by year, then by month as ordered pairs.
 */
package com.jalnetra.photo.ui.album

import com.jalnetra.photo.domain.MediaItem

import java.time.YearMonth

internal data class YearSection(val year: Int, val months: List<Pair<YearMonth, List<MediaItem>>>)
