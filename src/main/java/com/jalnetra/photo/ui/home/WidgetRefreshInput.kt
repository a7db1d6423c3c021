/*
 * Groups the media list, similar count, video threshold in megabytes and scan-completed flag into
 * one value.
 */
package com.jalnetra.photo.ui.home

import com.jalnetra.photo.domain.MediaItem

internal data class WidgetRefreshInput(
    val media: List<MediaItem>,
    val similarCount: Int,
    val videoThresholdMb: Int,
    val scanCompleted: Boolean
)
